// Stand-in for the Kakao SDK's feed message: content plus buttons, written out as the text that is shared.
package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

public class FeedTemplate {

    private final ContentObject content;
    private final List<ButtonObject> buttons;

    private FeedTemplate(ContentObject content, List<ButtonObject> buttons) {
        this.content = content;
        this.buttons = buttons;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    /** The message as plain text: title, content link, then one line a button. */
    public String toText() {
        StringBuilder text = new StringBuilder(content.title).append('\n').append(content.link.mobileWebUrl);
        for (ButtonObject button : buttons) {
            text.append('\n').append(button.title).append(": ")
                    .append(button.link.mobileWebUrl != null ? button.link.mobileWebUrl : button.link.androidExecutionParams);
        }
        return text.toString();
    }

    public static class Builder {
        private final ContentObject content;
        private final List<ButtonObject> buttons = new ArrayList<>();

        Builder(ContentObject content) {
            this.content = content;
        }

        public Builder addButton(ButtonObject button) {
            buttons.add(button);
            return this;
        }

        public FeedTemplate build() {
            return new FeedTemplate(content, buttons);
        }
    }
}
