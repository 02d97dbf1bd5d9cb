/*
 * The config categories that features are grouped under.
 */
package io.github.jalnotor.noantifeatures.features

enum class Category { TELEMETRY, CHAT_REPORTING, RESTRICTIONS, ELYBY, SERVER }
