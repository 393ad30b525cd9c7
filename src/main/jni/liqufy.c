/*
 * The liquify engine behind hu.zaldetra.android.CLiquifyC. It keeps the working photo, the
 * full-size original and a displacement field: output pixel (x, y) shows the source at
 * (x + dx, y + dy). Pixels are read and written with Bitmap.getPixels/setPixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { ET_MAGNIFY, ET_MINIFY, ET_SWIRL_CW, ET_SWIRL_CCW, ET_PIXELMOVE, ET_UNDO };

static int *g_src, *g_orig;
static float *g_dx, *g_dy;
static int g_w, g_h, g_ow, g_oh;

static void free_all(void)
{
	free(g_src);
	free(g_orig);
	free(g_dx);
	free(g_dy);
	g_src = g_orig = NULL;
	g_dx = g_dy = NULL;
	g_w = g_h = g_ow = g_oh = 0;
}

/* Calls bitmap.getPixels or setPixels for rows y..y+height of width w. */
static void pixels(JNIEnv *env, jobject bitmap, const char *name, int *buf, int x, int y, int w, int h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (name[0] == 's')
		(*env)->SetIntArrayRegion(env, arr, 0, w * h, buf);
	(*env)->CallVoidMethod(env, bitmap, mid, arr, 0, w, x, y, w, h);
	if (name[0] == 'g')
		(*env)->GetIntArrayRegion(env, arr, 0, w * h, buf);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cls);
}

static int *read_all(JNIEnv *env, jobject bitmap, int w, int h)
{
	int *buf = malloc(sizeof(int) * w * h);
	pixels(env, bitmap, "getPixels", buf, 0, 0, w, h);
	return buf;
}

/* The four grid points around (x, y) on a w x h grid, clamped to its edges, and the weights of
 * the right and lower ones. */
struct cell { int i00, i10, i01, i11; float fx, fy; };

static struct cell cell_at(int w, int h, float x, float y)
{
	if (x < 0) x = 0;
	if (y < 0) y = 0;
	if (x > w - 1) x = w - 1;
	if (y > h - 1) y = h - 1;
	int x0 = (int)x, y0 = (int)y;
	int x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
	struct cell c = { y0 * w + x0, y0 * w + x1, y1 * w + x0, y1 * w + x1, x - x0, y - y0 };
	return c;
}

/* Bilinear sample of an ARGB image at (x, y). */
static int sample(const int *img, int w, int h, float x, float y)
{
	struct cell c = cell_at(w, h, x, y);
	unsigned int p00 = img[c.i00], p10 = img[c.i10], p01 = img[c.i01], p11 = img[c.i11];
	unsigned int out = 0;
	for (int s = 0; s < 32; s += 8) {
		float top = ((p00 >> s) & 255) * (1 - c.fx) + ((p10 >> s) & 255) * c.fx;
		float bottom = ((p01 >> s) & 255) * (1 - c.fx) + ((p11 >> s) & 255) * c.fx;
		out |= (unsigned int)(top * (1 - c.fy) + bottom * c.fy + 0.5f) << s;
	}
	return (int)out;
}

/* Bilinear sample of a displacement field at (x, y). */
static float field(const float *f, float x, float y)
{
	struct cell c = cell_at(g_w, g_h, x, y);
	return (f[c.i00] * (1 - c.fx) + f[c.i10] * c.fx) * (1 - c.fy) + (f[c.i01] * (1 - c.fx) + f[c.i11] * c.fx) * c.fy;
}

/* Renders the box of the working bitmap through the displacement scaled by factor. */
static void render(JNIEnv *env, jobject bitmap, int left, int top, int right, int bottom, float factor)
{
	int w = right - left + 1, h = bottom - top + 1;
	if (w <= 0 || h <= 0)
		return;
	int *buf = malloc(sizeof(int) * w * h);
	for (int y = top; y <= bottom; y++)
		for (int x = left; x <= right; x++) {
			int i = y * g_w + x;
			buf[(y - top) * w + (x - left)] = sample(g_src, g_w, g_h, x + g_dx[i] * factor, y + g_dy[i] * factor);
		}
	pixels(env, bitmap, "setPixels", buf, left, top, w, h);
	free(buf);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Init(JNIEnv *env, jobject thiz,
		jobject outputBitmap, jint outWidth, jint outHeight, jobject origBitmap, jint width, jint height)
{
	free_all();
	g_w = outWidth;
	g_h = outHeight;
	g_ow = width;
	g_oh = height;
	g_src = read_all(env, outputBitmap, g_w, g_h);
	g_orig = read_all(env, origBitmap, g_ow, g_oh);
	g_dx = calloc(g_w * g_h, sizeof(float));
	g_dy = calloc(g_w * g_h, sizeof(float));
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Terminate(JNIEnv *env, jobject thiz)
{
	free_all();
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Restart(JNIEnv *env, jobject thiz, jobject bmp)
{
	memset(g_dx, 0, sizeof(float) * g_w * g_h);
	memset(g_dy, 0, sizeof(float) * g_w * g_h);
	render(env, bmp, 0, 0, g_w - 1, g_h - 1, 1.0f);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateMorph(JNIEnv *env, jobject thiz,
		jobject outbitmap, jfloat percent)
{
	render(env, outbitmap, 0, 0, g_w - 1, g_h - 1, percent);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateEffectC(JNIEnv *env, jobject thiz,
		jobject bitmap, jint left, jint top, jfloat cx, jfloat cy, jfloat moveX, jfloat moveY,
		jint effect, jfloat strength, jfloat radius, jint panX, jint panY, jfloat zoom)
{
	int right = left + 2 * (int)radius, bottom = top + 2 * (int)radius;
	if (right >= g_w) right = g_w - 1;
	if (bottom >= g_h) bottom = g_h - 1;
	/* the field before this step, which each changed pixel takes its displacement from */
	float *oldx = malloc(sizeof(float) * g_w * g_h), *oldy = malloc(sizeof(float) * g_w * g_h);
	memcpy(oldx, g_dx, sizeof(float) * g_w * g_h);
	memcpy(oldy, g_dy, sizeof(float) * g_w * g_h);
	for (int y = top; y <= bottom; y++)
		for (int x = left; x <= right; x++) {
			float rx = x - cx, ry = y - cy;
			float d = sqrtf(rx * rx + ry * ry);
			if (d >= radius)
				continue;
			/* strongest at the centre, nothing at the rim */
			float f = strength * (1 - d / radius) * (1 - d / radius);
			int i = y * g_w + x;
			/* the pixel now shows what was shown at (x + ox, y + oy) */
			float ox = 0, oy = 0;
			switch (effect) {
			case ET_MAGNIFY:
				ox = -rx * 0.1f * f;
				oy = -ry * 0.1f * f;
				break;
			case ET_MINIFY:
				ox = rx * 0.1f * f;
				oy = ry * 0.1f * f;
				break;
			case ET_SWIRL_CW:
			case ET_SWIRL_CCW: {
				/* y grows downwards, so a positive angle turns clockwise on screen */
				float a = (effect == ET_SWIRL_CW ? -0.3f : 0.3f) * f;
				ox = rx * cosf(a) - ry * sinf(a) - rx;
				oy = rx * sinf(a) + ry * cosf(a) - ry;
				break;
			}
			case ET_PIXELMOVE:
				ox = -moveX * f;
				oy = -moveY * f;
				break;
			case ET_UNDO:
				g_dx[i] *= f < 1 ? 1 - f : 0;
				g_dy[i] *= f < 1 ? 1 - f : 0;
				continue;
			}
			g_dx[i] = field(oldx, x + ox, y + oy) + ox;
			g_dy[i] = field(oldy, x + ox, y + oy) + oy;
		}
	free(oldx);
	free(oldy);
	render(env, bitmap, left, top, right, bottom, 1.0f);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateEffectOrig(JNIEnv *env, jobject thiz,
		jobject bitmap, jint width, jint height)
{
	float sx = (float)g_w / width, sy = (float)g_h / height;
	int *row = malloc(sizeof(int) * width);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			/* the displacement of the working size, scaled up to the original's */
			float dx = field(g_dx, x * sx, y * sy), dy = field(g_dy, x * sx, y * sy);
			row[x] = sample(g_orig, g_ow, g_oh, x + dx / sx, y + dy / sy);
		}
		pixels(env, bitmap, "setPixels", row, 0, y, width, 1);
	}
	free(row);
}
