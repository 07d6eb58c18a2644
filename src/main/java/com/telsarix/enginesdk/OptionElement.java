/*
 * Holds option values built through the nested Builder: a memory-check switch, an interval in
 * seconds, target files, an error-report switch and a Handler. The Builder starts with memory
 * check off, a 600-second interval, no targets and error reporting on. Its setters return the
 * builder for chaining, and build copies every field into a new instance.
 */
package com.telsarix.enginesdk;

import android.os.Handler;

public class OptionElement {
	/**
	 * A shared static slot for an instance; nothing in this class assigns it.
	 */
	static OptionElement INSTANCE;

	boolean useMemCheck;
	int memCheckIntervals;
	String[] memCheckTargets;
	boolean useErrorReport;
	Handler handler;


	private OptionElement(Builder builder) {
		//필수 선언 필드
		this.handler = builder.handler;

		//선택 선언 필드
		this.useMemCheck = builder.useMemCheck;
		this.memCheckIntervals = builder.memCheckIntervals;
		this.memCheckTargets = builder.memCheckTargets;
		this.useErrorReport = builder.useErrorReport;
	}

	/**
	 * Leaves every field at its Java default (false, 0, null), unlike the Builder, so the interval
	 * here is 0 rather than 600.
	 */
	OptionElement(){}

	public boolean getUseMemCheck() {
		return useMemCheck;
	}

	public int getMemCheckIntervals() {
		return memCheckIntervals;
	}

	/**
	 * Returns the stored array itself, which is the same reference passed to setTargetFiles, so
	 * changes by either holder are seen by this option.
	 */
	public String[] getMemCheckTargets() {
		return memCheckTargets;
	}

	public boolean getUseErrorReport() {
		return useErrorReport;
	}

	public static class Builder {
		private boolean useMemCheck = false;
		private int memCheckIntervals = 10 * 60; // default 10분
		private String[] memCheckTargets = null;
		private boolean useErrorReport = true;
		Handler handler;

		public Builder setHandler(Handler handler) {
			this.handler = handler;
			return this;
		}

		public Builder setUseMemCheck(boolean useMemCheck) {
			this.useMemCheck = useMemCheck;
			return this;
		}

		public Builder setMemCheckIntervals(int memCheckIntervals) {

			// Clamps the interval to 5 to 600: 3 becomes 5, 900 becomes 600, and 120 stays 120.
			if (memCheckIntervals < 5) {
				// 최소화 5초
				this.memCheckIntervals = 5;
			} else if (memCheckIntervals > 600) {
				// 최대 600초
				this.memCheckIntervals = 10 * 60;
			} else {
				this.memCheckIntervals = memCheckIntervals;
			}

			return this;
		}

		public Builder setTargetFiles(String[] memCheckTargets) {
			this.memCheckTargets = memCheckTargets;
			return this;
		}

		public Builder setUseErrorReport(boolean useErrorReport) {
			this.useErrorReport = useErrorReport;
			return this;
		}

		public OptionElement build() {
			return new OptionElement(this);
		}
	}
}
