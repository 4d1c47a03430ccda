/*
 * Wraps the owner's dp conversion as a plain Int-to-Int function.
 */
package com.example.musicdeckdemo

internal class MainActivityDpReference(private val receiver: MainActivity) : (Int) -> Int {
    override fun invoke(p1: Int): Int = receiver.dp(p1)
}
