/*
 * Declares an empty public class that has no fields or methods.
 */
package com.torbedor.ting.modules.common;

public class PlayerSetting {
}
