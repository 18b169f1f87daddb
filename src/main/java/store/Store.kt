/*
 * Names the stores; AppFlavor offers in-app updates only for PLAY_STORE.
 */
package store

enum class Store { PLAY_STORE, RUSTORE, HUAWEI }
