package com.rt.rancore.patch.android;

/**
 * 릴리스 스위치.
 */
public final class ReleaseFlags {

    /** 배포 경로 이름. */
    public static final String DIST = "web";
    /** 소리 파일도 받는가. */
    public static final boolean WITH_SOUND = true;
    /** 실서버를 쓰는가. */
    public static final boolean LIVE_SERVER = true;
    /** 패치 경로, 1곳. */
    public static final String[] PATCH_ROUTES = {
        "https://patch-host.example/patch",
    };

    /** 테스트 전용 훅. 실배포는 false. */
    public static final boolean TEST_HOOKS = false;

    /** 테스트 공개키 hex. 실배포는 null. */
    public static final String TEST_PUBKEY_HEX = null;

    /** 동시 다운로드 수. */
    public static final int WORKERS = 3;

    /**
     * The class holds only constants, and the private constructor keeps it from being created.
     */
    private ReleaseFlags() {
    }
}
