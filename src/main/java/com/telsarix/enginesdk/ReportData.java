/*
 * Immutable set of three strings (issuer, issue ID and recipient) that can cross process
 * boundaries as a Parcelable. The Builder rejects construction unless all three are non-null. The
 * parcel constructor reads the strings back in the same order writeToParcel writes them.
 */
package com.telsarix.enginesdk;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"NullableProblems", "unused", "WeakerAccess"})
public final class ReportData implements Parcelable {
    public final String issuer;
    public final String issueID;
    public final String recipient;

    private ReportData(String issuer, String issueID, String recipient) {
        this.issuer = issuer;
        this.issueID = issueID;
        this.recipient = recipient;
    }

    // The read order must match writeToParcel exactly, or fields get silently swapped. Values read
    // here are not null-checked the way the Builder's are.
    private ReportData(Parcel parcel) {
        this.issuer = parcel.readString();
        this.issueID = parcel.readString();
        this.recipient = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.issuer);
        parcel.writeString(this.issueID);
        parcel.writeString(this.recipient);
    }

    public final static class Builder {
        public String issuer;
        public String issueID;
        public String recipient;

        public Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder setIssueID(String issueID) {
            this.issueID = issueID;
            return this;
        }

        public Builder setRecipient(String recipient) {
            this.recipient = recipient;
            return this;
        }

        /**
         * Throws IllegalStateException if any of the three fields is unset; empty strings are
         * accepted.
         */
        public ReportData build() {
            if (this.issuer == null || this.issueID == null || this.recipient == null) {
                throw new IllegalStateException("Insufficient Report Data Properties");
            }
            return new ReportData(this.issuer, this.issueID, this.recipient);
        }
    }

    // Android finds this field by name when unparcelling, so it must stay public, static and
    // final.
    public static final Parcelable.Creator<ReportData> CREATOR = new Parcelable.Creator<ReportData>() {
        public ReportData createFromParcel(Parcel parcel) {
            return new ReportData(parcel);
        }

        public ReportData[] newArray(int size) {
            return new ReportData[size];
        }
    };
}
