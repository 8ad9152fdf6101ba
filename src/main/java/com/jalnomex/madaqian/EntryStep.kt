/*
 * Enumerates the five entry steps, from Welcome to Recover.
 */
package com.jalnomex.madaqian

enum class EntryStep { Welcome, Role, Create, Join, Recover }
