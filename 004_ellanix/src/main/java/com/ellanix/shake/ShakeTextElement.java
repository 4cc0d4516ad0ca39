/*
 * An empty class that declares no fields or methods.
 */
package com.ellanix.shake;

public class ShakeTextElement
{
}
