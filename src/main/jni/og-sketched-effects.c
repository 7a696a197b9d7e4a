/*
 * The native library og-sketched-effects behind NativeEffects: the camera's NV21 frames to RGB,
 * and the six effects. Every effect reads width*height pixels of 0xAARRGGBB from data and writes
 * opaque 0xFFRRGGBB pixels into output; rows that do not fit in either array are left alone.
 * Lines come from the Sobel gradient of the luminance, capped at 255, so a line cutoff of 256
 * draws none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "org_cynovik_sketched_NativeEffects.h"

/**
 * One frame being processed: the pinned input and output pixels and the luminance of each input
 * pixel.
 */
typedef struct
{
    JNIEnv *env;
    jintArray dataArray;
    jintArray outputArray;
    jint *data;
    jint *output;
    unsigned char *luminance;
    int width;
    int height;
} Frame;

/**
 * The pencil backgrounds, all of one size, lightest first as PencilEffect loads them.
 */
static jint **pencilBackgrounds = NULL;
static int pencilCount = 0;
static int pencilWidth = 0;
static int pencilHeight = 0;

static int clamp(int value)
{
    return value < 0 ? 0 : (value > 255 ? 255 : value);
}

static int red(jint pixel)
{
    return (pixel >> 16) & 0xFF;
}

static int green(jint pixel)
{
    return (pixel >> 8) & 0xFF;
}

static int blue(jint pixel)
{
    return pixel & 0xFF;
}

static jint rgb(int r, int g, int b)
{
    return (jint) (0xFF000000u | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
}

static int luminance(jint pixel)
{
    return (77 * red(pixel) + 150 * green(pixel) + 29 * blue(pixel)) >> 8;
}

/**
 * Pins both arrays and computes the luminance. The height shrinks to the rows that both arrays
 * hold; returns 0, with nothing pinned, when no row fits.
 */
static int openFrame(JNIEnv *env, Frame *frame, jintArray data, jintArray output, int width,
        int height)
{
    long length;
    long i;
    if(data == NULL || output == NULL || width <= 0 || height <= 0)
        return 0;
    length = (*env)->GetArrayLength(env, data);
    if((*env)->GetArrayLength(env, output) < length)
        length = (*env)->GetArrayLength(env, output);
    if((long) width * height > length)
        height = (int) (length / width);
    if(height <= 0)
        return 0;
    frame->luminance = malloc((size_t) width * height);
    if(frame->luminance == NULL)
        return 0;
    frame->env = env;
    frame->dataArray = data;
    frame->outputArray = output;
    frame->width = width;
    frame->height = height;
    frame->data = (*env)->GetIntArrayElements(env, data, NULL);
    frame->output = (*env)->GetIntArrayElements(env, output, NULL);
    for(i = 0; i < (long) width * height; i++)
    {
        frame->luminance[i] = (unsigned char) luminance(frame->data[i]);
    }
    return 1;
}

static void closeFrame(Frame *frame)
{
    JNIEnv *env = frame->env;
    (*env)->ReleaseIntArrayElements(env, frame->dataArray, frame->data, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, frame->outputArray, frame->output, 0);
    free(frame->luminance);
}

/**
 * The index of pixel x, y, with a coordinate outside the frame moved to its nearest border.
 */
static long at(const Frame *frame, int x, int y)
{
    x = x < 0 ? 0 : (x >= frame->width ? frame->width - 1 : x);
    y = y < 0 ? 0 : (y >= frame->height ? frame->height - 1 : y);
    return (long) y * frame->width + x;
}

/**
 * The Sobel gradient of the luminance at x, y, with the border pixels repeated, from 0 (flat) to
 * 255 (a step of 64 grey levels or more).
 */
static int gradient(const Frame *frame, int x, int y)
{
    const unsigned char *l = frame->luminance;
    int gx = l[at(frame, x + 1, y - 1)] + 2 * l[at(frame, x + 1, y)] + l[at(frame, x + 1, y + 1)]
            - l[at(frame, x - 1, y - 1)] - 2 * l[at(frame, x - 1, y)] - l[at(frame, x - 1, y + 1)];
    int gy = l[at(frame, x - 1, y + 1)] + 2 * l[at(frame, x, y + 1)] + l[at(frame, x + 1, y + 1)]
            - l[at(frame, x - 1, y - 1)] - 2 * l[at(frame, x, y - 1)] - l[at(frame, x + 1, y - 1)];
    return clamp(abs(gx) + abs(gy));
}

/**
 * How much of a colour a line keeps: 255 below the cutoff, less the further the gradient passes
 * it and the darker the lines are set.
 */
static int lineKeep(const Frame *frame, int x, int y, int lineDarkness, int lineCutoff)
{
    int g = gradient(frame, x, y);
    if(g <= lineCutoff)
        return 255;
    return 255 - clamp((g - lineCutoff) * lineDarkness / 100);
}

/**
 * Contrast scales a channel around mid-grey, then brightness shifts it; 255 leaves either alone.
 */
static int adjust(int channel, int brightness, int contrast)
{
    return clamp(128 + (channel - 128) * contrast / 255 + brightness - 255);
}

/**
 * Rounds a channel to the nearest of levels evenly spaced values from 0 to 255.
 */
static int quantize(int channel, int levels)
{
    return (channel * (levels - 1) + 127) / 255 * 255 / (levels - 1);
}

/**
 * The NV21 frame, a width*height Y plane then V,U pairs for each 2x2 block, to RGB by BT.601.
 * Reads stop at byteCount and writes at intCount; missing chroma counts as grey.
 */
static void nv21ToRgb(const jbyte *yuv, long byteCount, jint *out, long intCount, int width,
        int height)
{
    long frameSize = (long) width * height;
    int x;
    int y;
    for(y = 0; y < height; y++)
    {
        for(x = 0; x < width; x++)
        {
            long i = (long) y * width + x;
            long uv = frameSize + (long) (y >> 1) * width + (x & ~1);
            int c;
            int d;
            int e;
            if(i >= intCount)
                return;
            c = (i < byteCount ? (yuv[i] & 0xFF) : 0) - 16;
            e = (uv < byteCount ? (yuv[uv] & 0xFF) : 128) - 128;
            d = (uv + 1 < byteCount ? (yuv[uv + 1] & 0xFF) : 128) - 128;
            out[i] = rgb((298 * c + 409 * e + 128) >> 8,
                    (298 * c - 100 * d - 208 * e + 128) >> 8,
                    (298 * c + 516 * d + 128) >> 8);
        }
    }
}

static void convert(JNIEnv *env, jbyteArray yuv, jintArray out, long byteCount, long intCount,
        int width, int height)
{
    jbyte *bytes;
    jint *pixels;
    if(yuv == NULL || out == NULL || width <= 0 || height <= 0)
        return;
    if(byteCount > (*env)->GetArrayLength(env, yuv))
        byteCount = (*env)->GetArrayLength(env, yuv);
    if(intCount > (*env)->GetArrayLength(env, out))
        intCount = (*env)->GetArrayLength(env, out);
    bytes = (*env)->GetByteArrayElements(env, yuv, NULL);
    pixels = (*env)->GetIntArrayElements(env, out, NULL);
    nv21ToRgb(bytes, byteCount, pixels, intCount, width, height);
    (*env)->ReleaseByteArrayElements(env, yuv, bytes, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
}

JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_convertYUVtoRGB(JNIEnv *env,
        jclass type, jbyteArray yuv, jintArray out, jint byteCount, jint intCount, jint width,
        jint height)
{
    convert(env, yuv, out, byteCount, intCount, width, height);
}

JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_yuvToRgb(JNIEnv *env, jclass type,
        jbyteArray data, jintArray output, jint width, jint height)
{
    convert(env, data, output, (long) width * height * 3 / 2, (long) width * height, width,
            height);
}

/**
 * Sketched: a cartoon. Colours are adjusted, cut to colors + 2 levels a channel, and darkened
 * where the gradient passes the line cutoff.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_edgeEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint brightness, jint contrast, jint colors, jint lineDarkness,
        jint lineCutoff)
{
    Frame frame;
    int levels = colors + 2;
    int x;
    int y;
    if(!openFrame(env, &frame, data, output, width, height))
        return;
    for(y = 0; y < frame.height; y++)
    {
        for(x = 0; x < frame.width; x++)
        {
            long i = (long) y * frame.width + x;
            jint p = frame.data[i];
            int keep = lineKeep(&frame, x, y, lineDarkness, lineCutoff);
            frame.output[i] = rgb(
                    quantize(adjust(red(p), brightness, contrast), levels) * keep / 255,
                    quantize(adjust(green(p), brightness, contrast), levels) * keep / 255,
                    quantize(adjust(blue(p), brightness, contrast), levels) * keep / 255);
        }
    }
    closeFrame(&frame);
}

/**
 * Glow Stick: black, but where the gradient passes the line cutoff the pixel glows in its own
 * colour, brighter with line darkness.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_neonEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint lineDarkness, jint lineCutoff)
{
    Frame frame;
    int x;
    int y;
    if(!openFrame(env, &frame, data, output, width, height))
        return;
    for(y = 0; y < frame.height; y++)
    {
        for(x = 0; x < frame.width; x++)
        {
            long i = (long) y * frame.width + x;
            jint p = frame.data[i];
            int g = gradient(&frame, x, y);
            int glow = g > lineCutoff ? (g - lineCutoff) * lineDarkness : 0;
            frame.output[i] = rgb((red(p) + 32) * glow / 8192, (green(p) + 32) * glow / 8192,
                    (blue(p) + 32) * glow / 8192);
        }
    }
    closeFrame(&frame);
}

JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_unloadPencilBackgrounds(
        JNIEnv *env, jclass type)
{
    int i;
    for(i = 0; i < pencilCount; i++)
    {
        free(pencilBackgrounds[i]);
    }
    free(pencilBackgrounds);
    pencilBackgrounds = NULL;
    pencilCount = 0;
}

JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_initPencilBackgrounds(
        JNIEnv *env, jclass type, jint length, jint width, jint height)
{
    int i;
    Java_org_cynovik_sketched_NativeEffects_unloadPencilBackgrounds(env, type);
    if(length <= 0 || width <= 0 || height <= 0)
        return;
    pencilBackgrounds = calloc(length, sizeof(jint *));
    if(pencilBackgrounds == NULL)
        return;
    pencilCount = length;
    pencilWidth = width;
    pencilHeight = height;
    for(i = 0; i < length; i++)
    {
        pencilBackgrounds[i] = calloc((size_t) width * height, sizeof(jint));
        if(pencilBackgrounds[i] == NULL)
        {
            pencilCount = i;
            Java_org_cynovik_sketched_NativeEffects_unloadPencilBackgrounds(env, type);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_loadPencilBackground(JNIEnv *env,
        jclass type, jintArray data, jint index)
{
    long length;
    if(data == NULL || index < 0 || index >= pencilCount)
        return;
    length = (*env)->GetArrayLength(env, data);
    if(length > (long) pencilWidth * pencilHeight)
        length = (long) pencilWidth * pencilHeight;
    (*env)->GetIntArrayRegion(env, data, 0, (jsize) length, pencilBackgrounds[index]);
}

/**
 * Pencil'd: each pixel takes the grey of the background its tone selects, the lightest for the
 * lightest tones, tiled over the frame, and lines darken it where the gradient passes the cutoff.
 * With no backgrounds loaded the tone itself is the shade.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_pencilEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint lineDarkness, jint lineCutoff)
{
    Frame frame;
    int x;
    int y;
    if(!openFrame(env, &frame, data, output, width, height))
        return;
    for(y = 0; y < frame.height; y++)
    {
        for(x = 0; x < frame.width; x++)
        {
            long i = (long) y * frame.width + x;
            int tone = frame.luminance[i];
            int shade = tone;
            if(pencilCount > 0)
            {
                jint *background = pencilBackgrounds[(255 - tone) * pencilCount / 256];
                shade = luminance(background[(y % pencilHeight) * pencilWidth + x % pencilWidth]);
            }
            shade = shade * lineKeep(&frame, x, y, lineDarkness, lineCutoff) / 255;
            frame.output[i] = rgb(shade, shade, shade);
        }
    }
    closeFrame(&frame);
}

/**
 * The 'Boss: the luminance difference across the diagonal, the mean of the three pixels below and
 * to the right less that of the three above and to the left, ignored below the line cutoff and
 * scaled by line darkness, raises the pixel for inset and sinks it for outset. Brightness shifts
 * the base tone (255 leaves it): the paper's colour tiled over the frame, or mid-grey for Plain.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_embossEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint brightness, jint lineDarkness, jint lineCutoff,
        jboolean inset, jintArray bg, jint bgWidth, jint bgHeight)
{
    Frame frame;
    jint *paper = NULL;
    int x;
    int y;
    if(bg != NULL && bgWidth > 0 && bgHeight > 0
            && (*env)->GetArrayLength(env, bg) >= (long) bgWidth * bgHeight)
        paper = (*env)->GetIntArrayElements(env, bg, NULL);
    if(openFrame(env, &frame, data, output, width, height))
    {
        for(y = 0; y < frame.height; y++)
        {
            for(x = 0; x < frame.width; x++)
            {
                const unsigned char *l = frame.luminance;
                int d = (l[at(&frame, x + 1, y)] + l[at(&frame, x + 1, y + 1)]
                        + l[at(&frame, x, y + 1)] - l[at(&frame, x - 1, y)]
                        - l[at(&frame, x - 1, y - 1)] - l[at(&frame, x, y - 1)]) / 3;
                int relief = abs(d) < lineCutoff ? 0 : d * lineDarkness / 10;
                int shift = brightness - 255 + (inset ? relief : -relief);
                jint base = paper == NULL ? rgb(128, 128, 128)
                        : paper[(y % bgHeight) * bgWidth + x % bgWidth];
                frame.output[at(&frame, x, y)] = rgb(red(base) + shift,
                        green(base) + shift, blue(base) + shift);
            }
        }
        closeFrame(&frame);
    }
    if(paper != NULL)
        (*env)->ReleaseIntArrayElements(env, bg, paper, JNI_ABORT);
}

/**
 * Filmtastic: the negative, then brightness and contrast as in the cartoon.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_filmEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint brightness, jint contrast)
{
    Frame frame;
    long i;
    if(!openFrame(env, &frame, data, output, width, height))
        return;
    for(i = 0; i < (long) frame.width * frame.height; i++)
    {
        jint p = frame.data[i];
        frame.output[i] = rgb(adjust(255 - red(p), brightness, contrast),
                adjust(255 - green(p), brightness, contrast),
                adjust(255 - blue(p), brightness, contrast));
    }
    closeFrame(&frame);
}

/**
 * Black Light: each channel's difference from the pixel down and to the right, on black, amplified
 * by 1 + brightness / 8.
 */
JNIEXPORT void JNICALL Java_org_cynovik_sketched_NativeEffects_differenceEffect(JNIEnv *env,
        jclass type, jintArray data, jintArray output, jint width, jint height,
        jboolean highQuality, jint brightness)
{
    Frame frame;
    int x;
    int y;
    if(!openFrame(env, &frame, data, output, width, height))
        return;
    for(y = 0; y < frame.height; y++)
    {
        for(x = 0; x < frame.width; x++)
        {
            long i = (long) y * frame.width + x;
            jint p = frame.data[i];
            jint n = frame.data[at(&frame, x + 1, y + 1)];
            frame.output[i] = rgb(abs(red(p) - red(n)) * (8 + brightness) / 8,
                    abs(green(p) - green(n)) * (8 + brightness) / 8,
                    abs(blue(p) - blue(n)) * (8 + brightness) / 8);
        }
    }
    closeFrame(&frame);
}
