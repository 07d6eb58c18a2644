package com.telsarix.enginesdk;

import android.content.Context;

/**
 * Properties of a report mail, handed to the native mail sender. The native side finds the fields
 * by the names in ST.n (slots 74 to 80), so the field set must stay as it is.
 */
class SMTPClientProperties {
    final String appName;
    final String recipient;
    final String workPath;
    final String templatePath;
    final String attachmentPath;
    final String issueID;
    final String issuer;

    SMTPClientProperties(String appName, String recipient, String workPath, String templatePath,
                         String attachmentPath, String issueID, String issuer) {
        this.appName = appName;
        this.recipient = recipient;
        this.workPath = workPath;
        this.templatePath = templatePath;
        this.attachmentPath = attachmentPath;
        this.issueID = issueID;
        this.issuer = issuer;
    }

    static class Builder {
        private final String appName;
        private String recipient;
        private String workPath;
        private String templatePath;
        private String attachmentPath;
        private String issueID;
        private String issuer;

        Builder(Context context) {
            // The application label names the sending app in the mail.
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        Builder setRecipient(String recipient) {
            this.recipient = recipient;
            return this;
        }

        Builder setIssueID(String issueID) {
            this.issueID = issueID;
            return this;
        }

        Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        Builder setWorkPath(String workPath) {
            this.workPath = workPath;
            return this;
        }

        Builder setTemplatePath(String templatePath) {
            this.templatePath = templatePath;
            return this;
        }

        Builder setAttachmentPath(String attachmentPath) {
            this.attachmentPath = attachmentPath;
            return this;
        }

        SMTPClientProperties build() {
            return new SMTPClientProperties(appName, recipient, workPath, templatePath, attachmentPath, issueID, issuer);
        }
    }
}
