/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.syrevio.luzhoulj.beans;

public class ReadBean {
}
