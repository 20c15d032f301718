package com.syrevio.luzhoulj.beans;

/**
 * Declares no members, so instances carry no data.
 */
public class ReadBean {
}
