/*
 * Declares private float constants that only this file's code can use.
 */
package tv.brironex.app

private const val RANK_1 = 42f
private const val RANK_2 = 96f
private const val RANK_TXT = 92f
private const val RANK_BOTTOM = 17f
private const val RANK_UNDER = 20f
