/*
 * native-lib stand-in. The real library is the app's video decoder and OpenGL renderer, which
 * are not rebuilt here. This plain C file implements the natives that MTVideoItem, VideoView and
 * PlayVideoActivity declare and call, and keeps just the state the Java side reads back: video
 * items, icons, column count, group filter, view size, tap selection and the playback clock.
 * Nothing is decoded or drawn. Each item made or freed and each play command prints one line on
 * stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ITEMS 128
#define ACTION_UP 1

typedef struct {
    int isLive;
    char server[64];
    int port, setupChId, exChId, userId, blockDeblock, initTimeDelay;
    int titleWidth, titleHeight;
} VideoItem;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static VideoItem *items[MAX_ITEMS];
static int itemCount = 0;
static int iconCount = 0, backIconSize = 0;
static int columnCount = 2;
static int groupActive = 0, groupCount = 0, groupPending = 0;
static int groupChIds[MAX_ITEMS], groupPendingIds[MAX_ITEMS];
static int viewWidth = 0;
static int selectedIdx = -1; /* index into items; -1 while the grid shows */

static int playing = 0, paused = 0;
static long long frameShown = -1; /* the second whose frame shows, -1 when cleared */
static double playStart, pausedAt, playSpan;

#define FN(cls, name) JNICALL Java_com_velrotec_androidvms_##cls##_##name

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static jlong createItem(JNIEnv *env, int isLive, jstring server, jint port, jint setupChId, jint exChId,
                        jint userId, int blockDeblock, jint delay) {
    VideoItem *item = calloc(1, sizeof(VideoItem));
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    item->isLive = isLive;
    snprintf(item->server, sizeof(item->server), "%s", s);
    (*env)->ReleaseStringUTFChars(env, server, s);
    item->port = port;
    item->setupChId = setupChId;
    item->exChId = exChId;
    item->userId = userId;
    item->blockDeblock = blockDeblock;
    item->initTimeDelay = delay;
    pthread_mutex_lock(&lock);
    if (itemCount == MAX_ITEMS) {
        pthread_mutex_unlock(&lock);
        free(item);
        return 0;
    }
    items[itemCount++] = item;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "native-lib: %s item made: %s:%d setup ch %d, ch index %d, user %d, delay %d\n",
            isLive ? "live" : "play", item->server, port, setupChId, exChId, userId, delay);
    return (jlong)(intptr_t)item;
}

/* Called with the lock held. */
static void freeItemAt(int i) {
    VideoItem *item = items[i];
    fprintf(stderr, "native-lib: %s item freed: setup ch %d\n", item->isLive ? "live" : "play", item->setupChId);
    free(item);
    memmove(&items[i], &items[i + 1], (itemCount - i - 1) * sizeof(VideoItem *));
    itemCount--;
    if (selectedIdx == i) selectedIdx = -1;
    else if (selectedIdx > i) selectedIdx--;
}

static int isShown(const VideoItem *item) {
    if (!groupActive) return 1;
    for (int i = 0; i < groupCount; i++)
        if (groupChIds[i] == item->setupChId) return 1;
    return 0;
}

/* ---- MTVideoItem ---- */

JNIEXPORT jlong FN(MTVideoItem, ndkVideoLiveItemCreate)(JNIEnv *env, jobject thiz, jstring server, jint port,
        jint ipChannelId, jint exChId, jint userId, jboolean doBlockDeblock, jint initTimeDelay) {
    return createItem(env, 1, server, port, ipChannelId, exChId, userId, doBlockDeblock, initTimeDelay);
}

JNIEXPORT jlong FN(MTVideoItem, ndkVideoPlayItemCreate)(JNIEnv *env, jobject thiz, jstring server, jint port,
        jint ipChannelId, jint exChId, jint userId, jint initTimeDelay) {
    return createItem(env, 0, server, port, ipChannelId, exChId, userId, 0, initTimeDelay);
}

JNIEXPORT void FN(MTVideoItem, ndkVideoItemDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < itemCount; i++)
        if ((jlong)(intptr_t)items[i] == handle) { freeItemAt(i); break; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong FN(MTVideoItem, ndkVideoItemSetTitle)(JNIEnv *env, jobject thiz, jlong handle, jint width,
        jint height, jintArray bitmap) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < itemCount; i++)
        if ((jlong)(intptr_t)items[i] == handle) {
            items[i]->titleWidth = width;
            items[i]->titleHeight = height;
        }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void FN(MTVideoItem, ndkInitFFmpeg)(JNIEnv *env, jobject thiz) {}

/* ---- VideoView ---- */

JNIEXPORT void FN(VideoView, ndkSetIconTextureData)(JNIEnv *env, jclass cls, jstring id, jintArray pixels,
        jint width, jint height) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    pthread_mutex_lock(&lock);
    if (pixels != NULL) iconCount++;
    if (strcmp(s, "BACK") == 0) backIconSize = width;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT void FN(VideoView, ndkGoBackToMultiMode)(JNIEnv *env, jclass cls) { selectedIdx = -1; }

JNIEXPORT void FN(VideoView, ndkCreated)(JNIEnv *env, jclass cls) {}

/*
 * x and y come divided by the view width. The top bar is one back icon high: its left square is
 * the back icon (8), its right square the menu icon (9). Below it the shown items lie in rows of
 * columnCount tiles, each a 4:3 tile a column wide; a tile selects its item (1). In the single
 * view any tap goes back to the grid (2).
 */
JNIEXPORT jint FN(VideoView, ndkOnTouchTapEvent)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint action) {
    if (action != ACTION_UP || viewWidth == 0) return 0;
    float px = x * viewWidth, py = y * viewWidth;
    int bar = backIconSize > 0 ? backIconSize : viewWidth / 10;
    int result = 0;
    pthread_mutex_lock(&lock);
    if (py < bar && px < bar) result = 8;
    else if (py < bar && px >= viewWidth - bar) result = 9;
    else if (selectedIdx != -1) { selectedIdx = -1; result = 2; }
    else if (py >= bar) {
        float tileWidth = (float)viewWidth / columnCount, tileHeight = tileWidth * 3 / 4;
        int tile = (int)((py - bar) / tileHeight) * columnCount + (int)(px / tileWidth);
        for (int i = 0, shown = 0; i < itemCount; i++) {
            if (!isShown(items[i])) continue;
            if (shown++ == tile) { selectedIdx = i; result = 1; break; }
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* The selected item's index among the play items, -1 while the grid shows. */
JNIEXPORT jint FN(VideoView, ndkOnTouchTapEventChIdx)(JNIEnv *env, jclass cls) {
    int idx = -1;
    pthread_mutex_lock(&lock);
    if (selectedIdx != -1) {
        idx = 0;
        for (int i = 0; i < selectedIdx; i++)
            if (items[i]->isLive == items[selectedIdx]->isLive) idx++;
    }
    pthread_mutex_unlock(&lock);
    return idx;
}

JNIEXPORT void FN(VideoView, ndkOnTouchPinchEvent)(JNIEnv *env, jclass cls, jfloat x1, jfloat y1, jfloat x2,
        jfloat y2, jint action) {}

JNIEXPORT void FN(VideoView, ndkChanged)(JNIEnv *env, jclass cls, jint width, jint height, jfloat lines) {
    viewWidth = width;
}

JNIEXPORT void FN(VideoView, ndkUpdate)(JNIEnv *env, jclass cls) {}

JNIEXPORT void FN(VideoView, ndkSetColumnCount)(JNIEnv *env, jclass cls, jint count) { columnCount = count; }

JNIEXPORT void FN(VideoView, ndkSetInitialColumnCount)(JNIEnv *env, jclass cls, jint count) {
    columnCount = count > 0 ? count : 2;
}

JNIEXPORT void FN(VideoView, ndkResetScroll)(JNIEnv *env, jclass cls) {}

JNIEXPORT void FN(VideoView, ndkDestoryed)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (itemCount > 0) freeItemAt(itemCount - 1);
    iconCount = 0;
    groupActive = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(VideoView, ndkRemoveVideoPlayItems)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = itemCount - 1; i >= 0; i--)
        if (!items[i]->isLive) freeItemAt(i);
    pthread_mutex_unlock(&lock);
}

/* -1 shows every channel; otherwise the ids set before GroupSettingEnd are the ones shown. */
JNIEXPORT void FN(VideoView, ndkGroupSettingStart)(JNIEnv *env, jclass cls, jint count) {
    pthread_mutex_lock(&lock);
    groupPending = count;
    groupCount = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(VideoView, ndkGroupSettingSet)(JNIEnv *env, jclass cls, jint setupChId) {
    pthread_mutex_lock(&lock);
    if (groupCount < MAX_ITEMS) groupPendingIds[groupCount++] = setupChId;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(VideoView, ndkGroupSettingEnd)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    groupActive = groupPending != -1;
    memcpy(groupChIds, groupPendingIds, sizeof(groupChIds));
    selectedIdx = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(VideoView, ndkGetSelectedSetupChId)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int id = selectedIdx == -1 ? -1 : items[selectedIdx]->setupChId;
    pthread_mutex_unlock(&lock);
    return id;
}

/* ---- PlayVideoActivity: the playback clock ---- */

/* Seconds played since the start, less pauses; -1 when stopped or past the end. */
JNIEXPORT jfloat FN(PlayVideoActivity, ndkPlayTimestamp)(JNIEnv *env, jobject thiz) {
    if (!playing) return -1;
    double elapsed = (paused ? pausedAt : now()) - playStart;
    return elapsed > playSpan ? -1 : (jfloat)elapsed;
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayStartPlay)(JNIEnv *env, jobject thiz, jlong start, jlong end) {
    playing = 1;
    paused = 0;
    playStart = now();
    playSpan = (double)(end - start);
    fprintf(stderr, "native-lib: play from %lld to %lld\n", (long long)start, (long long)end);
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayStopPlay)(JNIEnv *env, jobject thiz) {
    playing = 0;
    fprintf(stderr, "native-lib: play stopped\n");
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayPausePlay)(JNIEnv *env, jobject thiz) {
    if (playing && !paused) { paused = 1; pausedAt = now(); }
    fprintf(stderr, "native-lib: play paused\n");
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayResumePlay)(JNIEnv *env, jobject thiz) {
    if (playing && paused) { paused = 0; playStart += now() - pausedAt; }
    fprintf(stderr, "native-lib: play resumed\n");
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayShowFrame)(JNIEnv *env, jobject thiz, jlong seconds) {
    playing = 0;
    frameShown = seconds;
    fprintf(stderr, "native-lib: show frame at %lld\n", (long long)seconds);
}

JNIEXPORT void FN(PlayVideoActivity, ndkPlayClearVideo)(JNIEnv *env, jobject thiz) {
    playing = 0;
    frameShown = -1;
    fprintf(stderr, "native-lib: clear video\n");
}

/* ---- For the tests (com.velrotec.androidvms.NativeProbe): the renderer's state as text ---- */

JNIEXPORT jstring JNICALL Java_com_velrotec_androidvms_NativeProbe_state(JNIEnv *env, jclass cls) {
    char buf[16384];
    size_t n = 0;
    pthread_mutex_lock(&lock);
    n += snprintf(buf + n, sizeof(buf) - n, "clock %s, frame %lld, icons %d, columns %d, group",
                  !playing ? "stopped" : paused ? "paused" : "playing", frameShown, iconCount, columnCount);
    if (!groupActive) n += snprintf(buf + n, sizeof(buf) - n, " all");
    for (int i = 0; groupActive && i < groupCount; i++) n += snprintf(buf + n, sizeof(buf) - n, " %d", groupChIds[i]);
    for (int i = 0; i < itemCount && n < sizeof(buf) - 200; i++) {
        VideoItem *it = items[i];
        n += snprintf(buf + n, sizeof(buf) - n, "\n%s %s:%d setup %d ch %d user %d block %d delay %d title %s",
                      it->isLive ? "live" : "play", it->server, it->port, it->setupChId, it->exChId, it->userId,
                      it->blockDeblock, it->initTimeDelay, it->titleWidth > 0 && it->titleHeight > 0 ? "yes" : "no");
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, buf);
}
