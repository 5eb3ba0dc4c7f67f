/*
 * Gives callers a function returning the shared RingDataStore instance.
 */
package jetbrains.charisma.ring

fun getRingDataStore(): RingDataStore = ringDataStore
