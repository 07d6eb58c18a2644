// Stand-in for the Kakao SDK's message button.
package com.kakao.message.template;

public class ButtonObject {

    final String title;
    final LinkObject link;

    public ButtonObject(String title, LinkObject link) {
        this.title = title;
        this.link = link;
    }
}
