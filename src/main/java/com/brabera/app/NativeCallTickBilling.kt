/*
 * Sends one billing request synchronously and pushes a warning or end event depending on the JSON
 * reply.
 */
package com.brabera.app

import okhttp3.Request
import org.json.JSONObject

/** 单次计费 tick */
suspend fun tickBilling(req: Request) {
    try {
        NativeCall.httpClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (body.isEmpty()) return
            val j = JSONObject(body)
            // A warn flag takes precedence over ok/end; grace defaults to 5 seconds when absent.
            if (j.optBoolean("warn", false)) {
                val ev = JSONObject()
                ev.put("t", "bill_warn")
                ev.put("msg", j.optString("msg", "金币不足，5秒后自动挂断"))
                ev.put("sec", j.optInt("grace", 5))
                NativeCall.push(ev)
            } else if (!j.optBoolean("ok", false) || j.optBoolean("end", false)) {
                val ev = JSONObject()
                ev.put("t", "bill_end")
                ev.put("msg", j.optString("msg", "余额不足，通话已结束"))
                NativeCall.push(ev)
            }
        }
    } catch (_: Throwable) {}
}
