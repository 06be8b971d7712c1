/*
 * Names three kinds of file: a default kind, images and videos.
 */
package com.ixtefen.sdk.android.model

enum class FileType {
    DEFAULT,
    IMAGE,
    VIDEO,
}
