/*
 * Declares an empty class with no fields or methods.
 */
package com.torbedor.ting.modules.data.entity;

public class PersistPlayState
{
}
