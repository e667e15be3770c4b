/*
 * Three view states named Normal, Pressed and Checked.
 */
package com.torbedor.ting.controls;

public enum EnumViewState {

    Normal,
    Pressed,
    Checked

}
