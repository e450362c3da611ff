/*
 * Empty interface: implementing it adds a type but no methods.
 */
package com.solrenex.lib.base;

public interface OnlineView {
}
