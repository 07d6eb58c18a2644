package com.telsarix.v3mobileplus.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @brief 서비스가 onItems 콜백으로 전달하는 결과 항목 (양쪽이 같은 클래스를 사용)
 */
public class ResultItem implements Parcelable {
	public static final Parcelable.Creator<ResultItem> CREATOR = new Parcelable.Creator<ResultItem>() {
		public ResultItem createFromParcel(Parcel in) {
			return new ResultItem();
		}

		public ResultItem[] newArray(int size) {
			return new ResultItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}
}
