/*
 * Declares integer platform ids as constants of a source-only annotation and turns ids into names
 * through a private enum that mirrors every constant; ids without an entry get an empty name.
 */
package com.ixtefen.sdk.android.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class PlatformType {
    companion object {
        const val GARENA = 1
        const val FACEBOOK = 3
        const val GUEST = 4
        const val VK = 5
        const val LINE = 6
        const val HUAWEI = 7
        const val GOOGLE = 8
        const val TWITTER = 11
        const val EMAIL = 13
        const val GOOGLE_PLAY_GAMES = 14
        const val APPLE = 10

        const val SYSTEM = -1
        const val TIKTOK = -2
        const val WHATSAPP = -3
        const val TELEGRAM = -4
        const val INSTAGRAM = -5
        const val UNKNOWN = 0

        /**
         * A null or unmatched id yields an empty name, e.g. 8 gives "GOOGLE" while 2 gives
         * nothing.
         */
        fun getName(platformType: Int?) =
            PlatformName.entries.firstOrNull { platformType?.let { type -> it.value == type } == true }?.name.orEmpty()

        /**
         * Keeps input order and drops unknown ids, so [8, 2, 1] becomes {8=GOOGLE, 1=GARENA};
         * duplicate ids collapse into one key.
         */
        fun toMap(platforms: List<Int>) = platforms.asSequence()
            .associateWith { getName(it) }
            .filterValues { it.isNotEmpty() }
            .toMap(LinkedHashMap())

        /**
         * Scans every enum entry in declaration order, so UNKNOWN (0) is included whenever the
         * predicate accepts it.
         */
        fun toMapIf(predicate: (Int) -> Boolean) = PlatformName.entries.asSequence()
            .filter { predicate(it.value) }
            .associate { it.value to it.name }

        /**
         * Entry names are the returned names, so each value must match its constant.
         */
        private enum class PlatformName(val value: Int) {
            UNKNOWN(0),
            GARENA(1),
            FACEBOOK(3),
            GUEST(4),
            VK(5),
            LINE(6),
            HUAWEI(7),
            GOOGLE(8),
            TWITTER(11),
            EMAIL(13),
            GOOGLE_PLAY_GAMES(14),
            TIKTOK(-2),
            SYSTEM(-1),
            WHATSAPP(-3),
            TELEGRAM(-4),
            INSTAGRAM(-5),
            APPLE(10),
        }
    }
}
