package com.rt.rancore.patch.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * 패치 전에 기기를 보는 함수. 받기 전에 안 되는 기기에서는 사용자를 확실히 멈춘다.
 *
 * <p>기준: arm64, Vulkan 1.3, 램. Vulkan은 폰에 물어본다.
 */
public final class DeviceCheck {

    /** Vulkan 1.3.0 = VK_MAKE_API_VERSION(0, 1, 3, 0) = 4206592. */
    public static final int VULKAN_1_3 = (1 << 22) | (3 << 12);
    /** totalMem 기준 최소값. 미만이면 멈춘다. */
    public static final long MIN_RAM = 3_670_016_000L;
    /** 넉넉한 램. 미만이면 안내, 그래도 진행. */
    public static final long GOOD_RAM = 5_767_168_000L;

    private DeviceCheck() {
    }

    /** 판정. ok==false면 text로 멈추고 다운로드는 하나도 받지 않는다. */
    public static final class Result {
        public final boolean ok;
        /** 사람이 읽는 말. ok==true면 빈 문자열이거나 안내 문장. */
        public final String text;

        Result(final boolean ok, final String text) {
            this.ok = ok;
            this.text = text;
        }
    }

    public static Result run(final Context ctx) {
        // 1) 64-bit ARM(arm64-v8a)이어야 한다.
        boolean arm64 = false;
        // Only the 64-bit ABI list is checked. A 32-bit-only device has an empty list and fails.
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                arm64 = true;
            }
        }
        if (!arm64) {
            return new Result(false,
                    "Sorry, MOON ORCHARD does not run on this phone. It needs a 64-bit ARM phone.");
        }

        // 2) Vulkan 1.3 — 폰에 물어본다. 없으면 받지 않는다.
        if (!ctx.getPackageManager().hasSystemFeature("android.hardware.vulkan.version", VULKAN_1_3)) {
            // hasSystemFeature with a version is true when the device reports that version or
            // newer, so 1.3 and above pass.
            return new Result(false,
                    "Sorry, the graphics chip of this phone is not supported yet. "
                            + "MOON ORCHARD needs Vulkan 1.3 graphics. Most phones with a "
                            + "Snapdragon 7 or 8 series chip from 2022 or later can play. "
                            + "Nothing was downloaded.");
        }

        // 3) RAM. totalMem을 모르면(0 이하) 통과시킨다.
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // A totalMem of 0 or less skips both memory checks. MIN_RAM is 3500 × 1,048,576 bytes, so
        // 3,000,000,000 stops here.
        if (mi.totalMem > 0 && mi.totalMem < MIN_RAM) {
            return new Result(false,
                    "Sorry, this phone has too little memory for MOON ORCHARD. "
                            + "It needs at least 4 GB of RAM.");
        }
        // GOOD_RAM is 5500 × 1,048,576 bytes. For example 4,000,000,000 gets this warning but
        // still proceeds with ok true.
        if (mi.totalMem > 0 && mi.totalMem < GOOD_RAM) {
            return new Result(true,
                    "This phone has 4 GB of RAM. The game runs, but close other apps "
                            + "for the best play.");
        }
        return new Result(true, "");
    }
}
