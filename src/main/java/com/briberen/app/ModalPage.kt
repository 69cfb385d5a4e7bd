/*
 * Names the pages opened as modals; Settings is its only value.
 */
package com.briberen.app

internal enum class ModalPage { Settings }
