/*
 * Roles carry a wire string and a title; fromWireValue returns null for null or unknown input.
 */
package com.jalnomex.madaqian

enum class UserRole(val wireValue: String, val title: String) {
    Parent("parent", "家长端"),
    Student("student", "学生端");

    companion object {
        fun fromWireValue(value: String?): UserRole? = entries.firstOrNull { it.wireValue == value }
    }
}
