@file:JvmName("UuidKt")
@file:JvmMultifileClass

package io.github.jalnotor.noantifeatures.libs.kotlin.uuid
