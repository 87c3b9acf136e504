package com.rt.rancore.patch;

/**
 * 패치가 멈췄을 때 — 왜 멈췄는지({@link Kind})와 화면에 보일 문장을 담는다.
 */
public final class PatchException extends Exception {

    private static final long serialVersionUID = 1L;

    /** 무엇 때문에 멈췄나. */
    public enum Kind {
        /** 서버/네트워크에 닿지 않음. */
        NETWORK,
        /** 목록 서명 검증 실패. */
        SIGNATURE,
        /** 목록의 모양이 맞지 않음. */
        FORMAT,
        /** 서버의 형식이 이 앱보다 새로움. */
        APP_TOO_OLD,
        /** 목록에 잘못된 파일 경로. */
        BAD_PATH,
        /** 받은 파일이 두 번 망가짐. */
        CORRUPT,
        /** 디스크 공간 부족. */
        SPACE,
        /** 파일 쓰기 실패. */
        IO,
        /** 멈춤. */
        CANCELLED
    }

    /** 멈춘 이유 */
    public final Kind kind;

    public PatchException(final Kind kind, final String msg) {
        super(msg);
        this.kind = kind;
    }

    public PatchException(final Kind kind, final String msg, final Throwable cause) {
        super(msg, cause);
        this.kind = kind;
    }
}
