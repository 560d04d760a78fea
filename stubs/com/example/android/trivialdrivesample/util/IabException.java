package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the billing helper's exception.
 */
public class IabException extends Exception {
	public IabException(String message) {
		super(message);
	}
}
