/*
 * Declares an empty class that has no fields or methods.
 */
package com.rentelix.shell.shop.ydt.activity.order;

public class JLOrderDetailActivity {
	
}
