// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

import java.util.concurrent.ConcurrentHashMap

/**
 * The payment server: every answer is made from the request. The player's country comes from the
 * login token; a region (the one asked, else the player's) has three Less Is More events, the
 * third one ended; a role holds one rebate card per event of the player's region. Prices, names
 * and ids are hashes of what they belong to. A request without a token gets code 1003.
 */
internal fun StubServer.paymentRoutes() {
    val countries = listOf("SG", "TW", "TH", "VN", "ID", "PH", "MY", "BR")
    val currencies = mapOf("SG" to "SGD", "TW" to "TWD", "TH" to "THB", "VN" to "VND", "ID" to "IDR", "PH" to "PHP", "MY" to "MYR", "BR" to "BRL")
    val redeemed = state.getOrPut("payment.redeemed") { ConcurrentHashMap.newKeySet<Long>() } as MutableSet<Long>
    val purchases = table<Map<String, String>>("payment.purchases")

    fun number(vararg parts: Any) = StubServer.sha256(parts.joinToString("/")).take(7).toLong(16)
    fun country(token: String) = countries[(number(token) % countries.size).toInt()]

    fun item(id: String, server: String, locale: String, region: String) = mapOf(
        "item_id" to id,
        "product_id" to "gp.${id.lowercase()}",
        "name" to "$id ($locale)",
        "price" to "%.2f".format(0.99 + number(id, server) % 50),
        "currency" to currencies.getValue(region.uppercase()),
    )

    fun events(region: String) = (1..3).map { n ->
        val id = "lim-${region.lowercase()}-$n"
        mapOf(
            "event_id" to id, "name" to "Less is more $n ($region)", "region" to region, "active" to (n < 3),
            "item_ids" to listOf("$id-a", "$id-b"), "rebate_ids" to listOf("$id-rebate"),
        )
    }

    fun cards(token: String, server: String, role: String) = events(country(token)).map { event ->
        val id = number(server, role, event["event_id"]!!)
        mapOf(
            "rebate_card_id" to id, "event_id" to event["event_id"], "rebate_id" to (event["rebate_ids"] as List<*>)[0],
            "redeemed" to (id in redeemed), "active" to event["active"],
        )
    }

    fun payment(method: String, path: String, answer: (Map<String, String>, String) -> StubServer.Response) =
        route(method, path) { request, _ ->
            val params = request.query + request.form
            val token = params["access_token"].orEmpty()
            if (token.isEmpty()) StubServer.error(200, 1003, "no login token") else answer(params, token)
        }

    payment("GET", "/payment/v1/country") { _, token -> StubServer.data(country(token)) }

    payment("GET", "/payment/v1/channels") { p, token ->
        val region = p["region"].orEmpty().ifEmpty { country(token) }
        val channels = listOf("Card", "Wallet", "Bank", "Prepaid").mapIndexedNotNull { i, name ->
            if (i == 0 || number(region, p["server_id"].orEmpty(), name) % 2 == 0L) {
                mapOf("channel_id" to 100 + i, "name" to "$name (${p["locale"]})")
            } else null
        }
        StubServer.data(mapOf("region" to region, "channels" to channels))
    }

    payment("GET", "/payment/v1/items") { p, token ->
        val ids = p["item_ids"].orEmpty().split(',').filter { it.isNotEmpty() }
        if (ids.isEmpty()) return@payment StubServer.error(200, 1002, "no item_ids")
        StubServer.data(ids.map { item(it, p["server_id"].orEmpty(), p["locale"].orEmpty(), country(token)) })
    }

    payment("GET", "/payment/v1/events") { p, token ->
        val all = events(p["region"].orEmpty().ifEmpty { country(token) })
        StubServer.data(if (p["active_only"] == "true") all.filter { it["active"] == true } else all)
    }

    payment("GET", "/payment/v1/events/pricing") { p, token ->
        val region = p["region"].orEmpty().ifEmpty { country(token) }
        val events = events(region).filter { it["active"] == true }.map { event ->
            mapOf("event_id" to event["event_id"], "items" to (event["item_ids"] as List<*>).map {
                item(it as String, p["server_id"].orEmpty(), p["locale"].orEmpty(), region.takeIf { r -> r.uppercase() in currencies } ?: country(token))
            })
        }
        StubServer.data(mapOf("region" to region, "events" to events))
    }

    payment("POST", "/payment/v1/events/init") { p, _ ->
        val region = p["event_id"].orEmpty().split('-').getOrElse(1) { "" }.uppercase()
        val event = events(region).firstOrNull { it["event_id"] == p["event_id"] && it["active"] == true }
            ?: return@payment StubServer.error(200, 1002, "no active event ${p["event_id"]}")
        if (p["item_id"] !in event["item_ids"] as List<*>) return@payment StubServer.error(200, 1002, "item not in event")
        StubServer.data(mapOf("event_id" to event["event_id"], "item_id" to p["item_id"], "rebate_id" to (event["rebate_ids"] as List<*>)[0]))
    }

    payment("GET", "/payment/v1/rebates/options") { p, _ ->
        StubServer.data(p["rebate_ids"].orEmpty().split(',').filter { it.isNotEmpty() }.map { id ->
            mapOf("rebate_id" to id, "item_id" to "$id-gems", "name" to "Gems back (${p["locale"]})", "amount" to 10 + number(id, p["role_id"].orEmpty()) % 90)
        })
    }

    payment("GET", "/payment/v1/rebates/cards") { p, token ->
        StubServer.data(cards(token, p["server_id"].orEmpty(), p["role_id"].orEmpty()))
    }

    payment("POST", "/payment/v1/rebates/redeem") { p, token ->
        val open = cards(token, p["server_id"].orEmpty(), p["role_id"].orEmpty()).filter { it["redeemed"] == false && it["active"] == true }
        val chosen = p["rebate_card_id"]?.let { id -> open.filter { it["rebate_card_id"].toString() == id } } ?: open
        if (p["rebate_card_id"] != null && chosen.isEmpty()) return@payment StubServer.error(200, 1002, "card cannot be redeemed")
        chosen.forEach { redeemed += it["rebate_card_id"] as Long }
        StubServer.data(mapOf("rebate_card_ids" to chosen.map { it["rebate_card_id"] }, "rebate_ids" to chosen.map { it["rebate_id"] }))
    }

    payment("POST", "/payment/v1/google/purchases") { p, token ->
        val purchaseToken = p["purchase_token"].orEmpty()
        if (purchaseToken.isEmpty() || p["product_id"] != "gp.${p["item_id"].orEmpty().lowercase()}") {
            return@payment StubServer.error(200, 1002, "purchase does not match the item")
        }
        val transactionId = "t-" + StubServer.sha256("$token/$purchaseToken").take(24)
        purchases[transactionId] = p - "access_token"
        StubServer.data(mapOf("transaction_id" to transactionId, "item_id" to p["item_id"]))
    }
}
