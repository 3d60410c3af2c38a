/*
 * Wraps a single message string, with accessors generated by Lombok.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ResponseString {
	private String message;
	
	public ResponseString() {
		super();
	}
}
