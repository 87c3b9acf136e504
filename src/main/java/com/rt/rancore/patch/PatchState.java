package com.rt.rancore.patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 이미 받은 파일 기록 — 다시 안 받기 위한 공책.
 *
 * <p>파일 하나당 "크기, 마지막으로 고친 때, 내용을 숫자로 줄인 값" 셋을 적어 둔다. 셋이 다 같으면
 * 내용도 같은 것이니 다시 받지 않는다.
 *
 * <p>저장은 쓰는 중에 멈춰도 공책이 반쯤 깨진 채 남지 않게, 같은 자리에 {@code .tmp}로 먼저 쓴 뒤
 * {@link StandardCopyOption#REPLACE_EXISTING}으로 갈아낀다.
 */
public final class PatchState {

    /** {@code path} → {@code [size(long), mtime(long), hashHex(String)]}. */
    public final Map<String, Object[]> files = new LinkedHashMap<>();
    public long version;          // 파일의 "version" 칸
    public long indexVersion;     // 파일의 "index_version" 칸
    public boolean complete;      // 한 바퀴 끝까지 완주했는지

    private final File path;

    private PatchState(final File pathFile) { this.path = pathFile; }

    /**
     * 공책 읽기. 없으면 빈 공책, 손상(줄 깨짐·구조 이상)이면 파일 기록·version·complete를 비운다 — 안전한 쪽은
     * 우선 다시 받는 것.
     *
     * @param f 공책 파일
     * @return 읽어온 공책
     */
    public static PatchState load(final File f) {
        // The object is built before the try so the catch can reset this same instance and the
        // returned state stays bound to the path.
        final PatchState s = new PatchState(f);
        try {
            if (f.isFile()) {
                final String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                final Map<String, Object> root = MiniJson.parseObject(text);
                // Only a Long is taken. A missing key or any other type leaves 0.
                s.version = root.get("version") instanceof Long ? (Long) root.get("version") : 0L;
                s.indexVersion = root.get("index_version") instanceof Long
                        ? (Long) root.get("index_version") : 0L;
                // Only a literal true counts. A missing key, a string "true" or any other value
                // gives false.
                s.complete = Boolean.TRUE.equals(root.get("complete"));
                final Object fs = root.get("files");
                if (fs instanceof Map) {
                    for (final Map.Entry<String, Object> e
                            : ((Map<String, Object>) fs).entrySet()) {
                        // An entry whose value is not a list is skipped on its own; the rest of
                        // the file still loads.
                        if (!(e.getValue() instanceof List)) continue;
                        final List<Object> triple = (List<Object>) e.getValue();
                        // Only an exact [Long, Long, String] triple is kept. A malformed entry is
                        // dropped, so that file counts as not yet received and is fetched again.
                        if (triple.size() == 3 && triple.get(0) instanceof Long
                                && triple.get(1) instanceof Long && triple.get(2) instanceof String) {
                            s.files.put(e.getKey(), new Object[]{triple.get(0), triple.get(1),
                                    triple.get(2)});
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException broken) {
            // 손상(줄 깨짐·구조 이상)이면 빈 공책 — 안전한 쪽은 우선 다시 받는 것
            s.files.clear();
            s.version = 0;
            s.complete = false;
        }
        return s;
    }

    /**
     * 이 파일을 이미 받았고 크기·고친 시각·내용 줄인 값이 모두 같으면 다시 안 받아도 된다고 판단.
     *
     * @param path      상대 경로
     * @param size      현재 크기 (바이트)
     * @param mtimeMs   현재 마지막으로 고친 시각
     * @param shaHex    내용 요약값
     * @return 이미 받은 파일이 확실한가
     */
    public synchronized boolean known(final String path, final long size, final long mtimeMs,
                                      final String shaHex) {
        final Object[] v = files.get(path);
        // All three must match exactly, and mtime is compared as a raw long. A path with no record
        // gives false. A null shaHex throws here.
        return v != null && (Long) v[0] == size && (Long) v[1] == mtimeMs && shaHex.equals(v[2]);
    }

    /**
     * 이 파일을 방금 다 받았다는 기록.
     *
     * @param path      상대 경로
     * @param size      받은 뒤의 크기
     * @param mtimeMs   받은 뒤의 마지막으로 고친 시각
     * @param shaHex    받은 뒤의 내용 요약값
     */
    public synchronized void put(final String path, final long size, final long mtimeMs,
                                 final String shaHex) {
        // This overwrites any earlier record for the path. The boxed Long, Long and String match
        // the types load accepts.
        files.put(path, new Object[]{size, mtimeMs, shaHex});
    }

    /**
     * 기록 잊기 — 다음에 이 파일을 다시 받게 한다.
     *
     * @param path 상대 경로
     */
    public synchronized void forget(final String path) {
        // Forgetting a path that has no record does nothing.
        files.remove(path);
    }

    /**
     * 디스크에 적기 — 같은 자리 {@code .tmp}에 먼저 쓴 뒤 갈아낀다(쓰는 중 죽어도 공책이 반쯤 깨진 글만
     * 남지 않게).
     *
     * @throws IOException 디스크 쓰기 실패
     */
    public synchronized void save() throws IOException {
        // LinkedHashMap keeps the key order version, index_version, complete, files, and keeps
        // file records in insertion order. Repeated saves of the same state therefore write the
        // same text.
        final Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", version);
        root.put("index_version", indexVersion);
        root.put("complete", complete);
        final Map<String, Object> fsOut = new LinkedHashMap<>();
        for (final Map.Entry<String, Object[]> en : files.entrySet()) {
            // Each record is written as a list of exactly three items, because load drops any
            // other shape.
            final List<Object> triple = new ArrayList<>(3);
            triple.add(en.getValue()[0]);
            triple.add(en.getValue()[1]);
            triple.add(en.getValue()[2]);
            fsOut.put(en.getKey(), triple);
        }
        root.put("files", fsOut);
        // getAbsoluteFile gives a parent even for a bare file name. If mkdirs fails it is ignored
        // here and the write below throws.
        final File dir = path.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // The temporary file sits next to the target, so the move stays in the same directory.
        final File tmp = new File(path.getPath() + ".tmp");
        Files.write(tmp.toPath(), MiniJson.write(root).getBytes(StandardCharsets.UTF_8));
        // If the write fails, the old state file is left untouched. A leftover .tmp is overwritten
        // by the next save.
        Files.move(tmp.toPath(), path.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
