/*
 * Names the four settings sections: companies, appearance, notifications and about.
 */
package com.briberen.app

internal enum class SettingsPage { Companies, Appearance, Notifications, About }
