/*
 * Declares an empty class with no fields or methods.
 */
package com.torbedor.ting.modules.sns;

public class Feedback {
}
