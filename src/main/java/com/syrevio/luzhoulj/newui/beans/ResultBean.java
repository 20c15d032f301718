package com.syrevio.luzhoulj.newui.beans;

/**
 * Has no fields or methods, so an instance carries no data.
 */
public class ResultBean {
}
