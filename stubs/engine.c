/* Stand-in for the native game engine: built as the three libraries that GameActivity.getLibraries
   names, with the engine code (GameActivity's natives) in bf2_client only. It renders and plays nothing.
   The game state it reports is read on each call from <game dir>/engine-state.txt, nine integers:
   inGame controlMap hudPointer and the six player states; without that file it reports the menu. */
#ifdef ENGINE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char game_dir[4096];
static FILE *log_file;

static void log_line(const char *line) {
    if (!log_file) return;
    fprintf(log_file, "%s\n", line);
    fflush(log_file);
}

/* inGame, controlMap, hudPointer, states[6]; the menu when no state is set. */
static void read_state(int out[9]) {
    static const int menu[9] = {0, 0, -1, 0, 0, 0, 0, (int) 0x80008000u, (int) 0x80000000u};
    char path[4200];
    memcpy(out, menu, sizeof menu);
    snprintf(path, sizeof path, "%s/engine-state.txt", game_dir);
    FILE *file = fopen(path, "r");
    if (!file) return;
    char word[64];
    for (int i = 0; i < 9 && fscanf(file, "%63s", word) == 1; i++)
        out[i] = (int) strtoll(word, NULL, 0);
    fclose(file);
}

JNIEXPORT jboolean JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeSetGameDir(
        JNIEnv *env, jclass cls, jstring path, jstring log) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(game_dir, sizeof game_dir, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    const char *name = (*env)->GetStringUTFChars(env, log, NULL);
    /* The previous run's log is kept as <name>.prev.log. */
    char previous[4200];
    size_t length = strlen(name);
    if (length > 4 && strcmp(name + length - 4, ".log") == 0)
        snprintf(previous, sizeof previous, "%.*s.prev.log", (int) (length - 4), name);
    else
        snprintf(previous, sizeof previous, "%s.prev", name);
    if (log_file) fclose(log_file);
    rename(name, previous);
    log_file = fopen(name, "w");
    (*env)->ReleaseStringUTFChars(env, log, name);
    return log_file != NULL;
}

JNIEXPORT void JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeLog(
        JNIEnv *env, jclass cls, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    log_line(text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT jint JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeInGame(JNIEnv *env, jclass cls) {
    int state[9];
    read_state(state);
    return state[0];
}

JNIEXPORT jint JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeControlMap(JNIEnv *env, jclass cls) {
    int state[9];
    read_state(state);
    return state[1];
}

JNIEXPORT jint JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeHudPointer(JNIEnv *env, jclass cls) {
    int state[9];
    read_state(state);
    return state[2];
}

JNIEXPORT void JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativePlayerStates(
        JNIEnv *env, jclass cls, jintArray out) {
    int state[9];
    read_state(state);
    (*env)->SetIntArrayRegion(env, out, 0, 6, (const jint *) (state + 3));
}

JNIEXPORT void JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativePlaceHudPointer(
        JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    char line[96];
    snprintf(line, sizeof line, "hudPointer %g %g", x, y);
    log_line(line);
}

JNIEXPORT void JNICALL Java_io_github_garlanex_openbf2_GameActivity_nativeHudRightClick(JNIEnv *env, jclass cls) {
    log_line("hudRightClick");
}
#endif
