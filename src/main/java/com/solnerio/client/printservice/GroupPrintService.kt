package com.solnerio.client.printservice

/**
 * Top-level constant, shared by every file in this package.
 */
const val GROUP_PRINT_TAG = "LocalPrintGroup"
