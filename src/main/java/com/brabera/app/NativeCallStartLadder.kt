package com.brabera.app

import kotlinx.coroutines.delay

// วนทุก 6 วินาที วัดเฟรมต่อวินาทีฝั่ง local/remote แล้วขยับ ladder level ขึ้น/ลง
internal suspend fun ladderLoop(gn: Int) {
        var prevL = NativeCall.lFrames.get(); var prevR = NativeCall.rFrames.get(); var downStreak = 0; var upStreak = 0
        while (true) {
        delay(6000); if (gn != NativeCall.sessGen || !NativeCall.connected) break
        val sl = NativeCall.lFrames.get(); val sr = NativeCall.rFrames.get()
        // Integer fps over the 6s window, e.g. 100 new frames gives 16.
        val dl = (sl - prevL) / 6; val dr = (sr - prevR) / 6
        val lvl = NativeCall.ladderLevel
        // good = local ≥ 9fps และ remote ≥ 6fps; ขึ้น level เมื่อ ≥16/13fps ติดกัน 3 รอบ, ลงเมื่อไม่ good ติดกัน 2 รอบ
        val good = dl >= 9 && dr >= 6
        if (good) { if (dl >= 16 && dr >= 13) upStreak++ else upStreak = 0; downStreak = 0 } else { downStreak++; upStreak = 0 }
        // Stepping down wins over stepping up, and the level stays within 0..2.
        val nl = if (downStreak >= 2 && lvl > 0) lvl - 1 else if (upStreak >= 3 && lvl < 2) lvl + 1 else lvl
        // At most 3 switches per ladderSwitches count. Streak counters restart after each switch.
        if (nl != lvl && NativeCall.ladderSwitches < 3) { NativeCall.ladderSwitches++; NativeCall.applyLadder(nl, dl, dr); prevL = sl; prevR = sr; downStreak = 0; upStreak = 0 }
        else { prevL = sl; prevR = sr }
        }
}
