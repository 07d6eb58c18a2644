package com.telsarix.enginesdk.av;

/**
 * 개별 파일에 대한 스캔 결과를 담고 있습니다.
 * <p>개별 파일의 스캔 결과에 대한 정보를 포함합니다. </p>
 */
public class ScanResult {
    /** 스캔한 파일의 경로 */
    public final String path;

    /** 스캔이 진행중이던 파일이 존재하던 깊이 */
    public final int depth;

    /** 스캔한 파일의 타입 */
    public final int fileType;

    /** 파일 스캔 진단 결과 */
    public final int scanResult;

    /** 스캔 작업의 결과 */
    public final int taskResult;

    /**
     * 디버깅 용도로 주요 정보를 포맷해서 String으로 반환합니다.
     * @return 다음 형식의 String: <br/>
     * file path, file type, current depth, scan result, task result
     */
    @Override
    public String toString() {
        // Ends with Object.toString, so the output closes with the class name and hash code.
        return "file path: " + path + ", "
                + "file type: " + fileType + ", "
                + "current depth: " + depth + ", "
                + "scan result: " + scanResult + ", "
                + "task result: " + taskResult + ", "
                + super.toString();
    }

    /**
     * Reachable only through ScanResultBuilder.build. Fields the builder never set keep null or 0.
     */
    private ScanResult(ScanResultBuilder b) {
        this.path = b.path;
        this.depth = b.depth;
        this.fileType = b.fileType;
        this.scanResult = b.scanResult;
        this.taskResult = b.taskResult;
    }

    /**
     * {@link ScanResult} 생성자
     */
    public static class ScanResultBuilder {
        private String path;
        private int depth;
        private int fileType;
        private int scanResult;
        private int taskResult;

        /**
         * Setters return the builder for chaining and can be called in any order; a later call
         * overwrites an earlier one.
         */
        public ScanResultBuilder setPath(String path) {
            this.path = path;
            return this;
        }
        public ScanResultBuilder setFileType(int type) {
            this.fileType = type;
            return this;
        }
        public ScanResultBuilder setScanResult(int result) {
            this.scanResult = result;
            return this;
        }
        public ScanResultBuilder setDepth(int depth) {
            this.depth = depth;
            return this;
        }
        public ScanResultBuilder setTaskResult(int result) {
            this.taskResult = result;
            return this;
        }
        /**
         * Each call creates a new ScanResult from the builder's current values, so one builder can
         * produce several results.
         */
        public ScanResult build() {
            return new ScanResult(this);
        }
    }
}
