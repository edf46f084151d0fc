/*
 * Two-valued setting, ALLOW or BLOCK, with no fields or behaviour.
 */
package com.miberix.miberix

enum class DomParentalUnclassifiedMode {
    ALLOW,
    BLOCK
}
