/*
 * Another callable wrapper; invoking it closes the editor's track dialog.
 */
package com.jalvatro.figurenoter.sovellus.editori

internal class Raitadialogit7Sulje(private val editori: Editori) : () -> Unit {
    override fun invoke() = suljeRaitadialogi(editori)
}
