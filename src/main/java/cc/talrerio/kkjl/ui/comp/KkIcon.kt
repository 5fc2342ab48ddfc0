package cc.talrerio.kkjl.ui.comp

/**
 * Path data on a 24x24 grid; fillFirst allows filling only paths[0].
 */
class KkIcon(val paths: Array<String>, val fillFirst: Boolean = false)
