package cc.talrerio.kkjl.ui

/**
 * Compile-time constant, so its value is inlined wherever it is read.
 */
const val LOCAL_CONSENT_VERSION = 1
