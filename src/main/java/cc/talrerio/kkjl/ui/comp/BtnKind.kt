/*
 * Five fixed kinds; a when over BtnKind can cover all without else.
 */
package cc.talrerio.kkjl.ui.comp

enum class BtnKind {
    Primary,
    Outline,
    Ghost,
    Dark,
    Danger
}
