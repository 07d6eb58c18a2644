/*
 * Base for work units run by WorkManager: it carries the flags and timeout read at registration
 * and a digest of constructor arguments that defines equality between instances. Subclasses supply
 * start(), called on the worker thread; cancel(), whose 0 return lets a running unit be reported
 * as cancelled; and done(), which receives the outcome on the main thread.
 */
package com.telsarix.enginesdk;

import com.telsarix.digest.Digests;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public abstract class WorkObject
{
	private boolean duplicatable;
	private boolean sharable;
	private long timeOutValue;
	private byte [] equalValue;
	protected static class Result
	{
		public final int retValue;
		final Object resultObject;
		
		Result(int retValue)
		{
			this.retValue = retValue;
			this.resultObject = null;
		}
		
		public Result(int retValue, Object object)
		{
			this.retValue = retValue;
			this.resultObject = object;
		}
	}
	
	/**
	 * duplicatable/sharable 설정, timeOutValue로 timeout 설정, 나머지 파라메터를 이용하여 equalValue를 생성.
	 */
	protected WorkObject(boolean duplicatable, boolean sharable, long timeOutValue, Object ... params)
	{
		this.duplicatable = duplicatable;
		this.sharable = sharable;
		this.timeOutValue = timeOutValue;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			for(Object object: params)
			{
				// All params go in order into one stream and the whole byte array is digested, so
				// argument order is part of what is compared.
				if(!(object instanceof Serializable)) throw new IllegalArgumentException(
						object.getClass() + " is not serializable");
				oos.writeObject(object);
			}
			this.equalValue = Digests.digest(bos.toByteArray());
		} catch(IllegalArgumentException e)
		{
			throw e;
		}catch(Exception e)
		{
			// Any other failure leaves equalValue null, and such an object then equals nothing,
			// not even itself.
			this.equalValue = null;
		}
	}
	
	protected WorkObject(boolean duplicatable, boolean sharable, long timeOutValue)
	{
		this.duplicatable = duplicatable;
		this.sharable = sharable;
		this.timeOutValue = timeOutValue;
		this.equalValue = null;
	}
	
	boolean isDuplicatable()
	{
		return duplicatable;
	}
	
	boolean isSharable()
	{
		return sharable;
	}
	
	long getTimeOutValue()
	{
		return this.timeOutValue;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, and requires the exact same runtime class, so
	 * different subclasses never match even with equal digests.
	 */
	boolean equals(WorkObject object)
	{
		if(this.equalValue == null || !this.getClass().equals(object.getClass())) return false;
		return Arrays.equals(this.equalValue, object.equalValue);
	}

	protected abstract Result start();
	protected abstract void done(Result result);
	protected abstract int cancel();
}
