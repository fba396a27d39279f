/*
 * Alignment values; OR returns the argument unless it is none, in which case it falls back to this
 * value.
 */
package com.torbedor.iReader.read.Core.Class;

public enum AlignType {
	none, left, right,center;
	public AlignType OR(AlignType firstle) {
		return firstle == none ? this : firstle;
	}
	public boolean isLeft(){
		return this == left;
	}
	public boolean isRight(){
		return this == right;
	}
	public boolean isCenter(){
		return this == center;
	}
}
