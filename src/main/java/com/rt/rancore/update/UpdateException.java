package com.rt.rancore.update;

/**
 * 업데이트 과정이 멈췄을 때 — 왜 멈췄는지({@link Kind})와 화면에 보일 문장을 담는다.
 */
public final class UpdateException extends Exception {

    /**
     * A fixed ID, because Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /** 무엇 때문에 멈췄나. */
    public enum Kind {
        /** 서버/네트워크에 닿지 않음. */
        NETWORK,
        /** 서명 검증 실패. */
        SIGNATURE,
        /** 받은 데이터의 모양이 맞지 않음. */
        FORMAT,
        /** 받은 파일이 망가짐(크기·sha256 불일치, 읽기 실패). */
        DAMAGED,
        /** 인증서 문제. */
        CERTIFICATE,
        /** 디스크 공간 부족 또는 저장 실패. */
        SPACE,
        /** 사용자가 직접 멈춤. */
        CANCELLED
    }

    /** 멈춘 이유 */
    public final Kind kind;

    /**
     * @param kind 멈춘 이유
     * @param msg  화면에 보일 문장
     */
    public UpdateException(final Kind kind, final String msg) {
        // The message is the sentence shown on screen, so it is written in plain words.
        super(msg);
        // kind is set in both constructors and never changes, so callers can switch on it to
        // decide how to react.
        this.kind = kind;
    }

    /**
     * @param kind  멈춘 이유
     * @param msg   화면에 보일 문장
     * @param cause 원인
     */
    public UpdateException(final Kind kind, final String msg, final Throwable cause) {
        super(msg, cause);
        this.kind = kind;
    }
}
