package kr.go.velrilin.worknet.wishcard.util;

/**
 * null 일 수 있는 값을 있을 때만 처리하는 유틸리티.
 */
public class OptionalValue {

    public interface ValueConsumer<T> {
        void accept(T value);
    }

    public interface EmptyHandler {
        void onEmpty();
    }

    /**
     * 값이 있으면 consumer 를 실행한다.
     */
    public static <T> void ifPresent(T value, ValueConsumer<T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * 값이 있으면 consumer 를, 없으면 emptyHandler 를 실행한다.
     */
    public static <T> void ifPresentOrElse(T value, ValueConsumer<T> consumer, EmptyHandler emptyHandler) {
        if (value != null) {
            consumer.accept(value);
        } else {
            emptyHandler.onEmpty();
        }
    }
}
