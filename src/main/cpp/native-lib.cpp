// The filters behind jp.valmevia.cutoutcamera.wrapper.Filter.
//
// cartoon: edge-preserving smoothing (the domain transform's recursive filter, a few separable
// passes), soft luminance quantisation into flat bands, and dark outlines where the smoothed
// luminance has strong Sobel edges. oilPaint: each pixel takes the mean colour of the most
// frequent intensity bin around it.
//
// Pixels are ARGB ints (0xAARRGGBB); alpha is kept. Rows are read and written with
// Get/SetIntArrayRegion, so no Java array stays pinned while a filter runs. Each call works on
// its own buffers; the only state is the instance's abort flag.

#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cmath>
#include <cstdint>
#include <cstdlib>
#include <memory>
#include <new>
#include <vector>

namespace {

struct Instance {
    // Set by abort (any thread); the filters check it once a row and return early. It stays set:
    // the callers abort only to end the instance's work for good.
    std::atomic<bool> aborted{false};
};

Instance *instance(jlong handle) {
    return reinterpret_cast<Instance *>(handle);
}

bool validImage(JNIEnv *env, jintArray data, jint w, jint h) {
    return data != nullptr && w > 0 && h > 0 &&
           static_cast<int64_t>(w) * h <= env->GetArrayLength(data);
}

float smoothstep(float lo, float hi, float v) {
    float t = std::min(1.0f, std::max(0.0f, (v - lo) / (hi - lo)));
    return t * t * (3 - 2 * t);
}

// What level (0..200) and mode choose. Lengths are in pixels of a 1000 pixel wide image.
struct CartoonParams {
    float sigmaS;      // spatial extent of the smoothing
    float sigmaR;      // colour difference (0..1) at which smoothing stops
    int bands;         // luminance bands of the quantisation
    float sharpness;   // how hard the step between bands is
    float edgeLo;      // Sobel magnitude (0..1) where outlines start ...
    float edgeHi;      // ... and where they reach full strength
    float darkness;    // how dark a full outline is (0..1)
};

CartoonParams cartoonParams(int level, bool portrait) {
    float t = std::min(200, std::max(0, level)) / 200.0f;
    if (portrait) {
        // People: wide, strong smoothing, few soft bands, only the strongest edges, soft lines.
        return {20 + 40 * t, 0.16f + 0.14f * t, static_cast<int>(std::lround(10 - 4 * t)),
                0.08f + 0.06f * t, 0.24f - 0.10f * t, 0.50f - 0.12f * t, 0.35f + 0.35f * t};
    }
    // Scenery: smoothing that keeps texture, more bands, many hard, dark lines.
    return {8 + 24 * t, 0.08f + 0.10f * t, static_cast<int>(std::lround(14 - 6 * t)),
            0.20f + 0.20f * t, 0.14f - 0.06f * t, 0.22f - 0.08f * t, 0.60f + 0.35f * t};
}

// The image as three planes (R, G, B) in 8.8 fixed point, and the colour distance of each pixel
// to its left (dh) and upper (dv) neighbour: the sum of the channel differences, capped at 255.
// Left uninitialised on allocation: the first pass, which checks abort, fills them.
struct Work {
    int w, h;
    std::unique_ptr<uint16_t[]> c[3];
    std::unique_ptr<uint8_t[]> dh, dv;
};

bool readImage(JNIEnv *env, jintArray data, Work &work, const Instance &in) {
    const int w = work.w, h = work.h;
    std::vector<jint> row(w);
    for (int y = 0; y < h; y++) {
        if (in.aborted) return false;
        env->GetIntArrayRegion(data, static_cast<jsize>(y) * w, w, row.data());
        size_t i = static_cast<size_t>(y) * w;
        for (int x = 0; x < w; x++) {
            uint32_t p = row[x];
            work.c[0][i + x] = static_cast<uint16_t>(((p >> 16) & 0xff) << 8);
            work.c[1][i + x] = static_cast<uint16_t>(((p >> 8) & 0xff) << 8);
            work.c[2][i + x] = static_cast<uint16_t>((p & 0xff) << 8);
        }
    }
    // The distances come from a 3x3 box-blurred copy, so that noise does not stop the smoothing.
    // Across an edge they still add up to the full step, which is what the weights depend on.
    std::vector<int> column(w), prev(3 * w), cur(3 * w);
    for (int y = 0; y < h; y++) {
        if (in.aborted) return false;
        const size_t up = static_cast<size_t>(std::max(0, y - 1)) * w, mid = static_cast<size_t>(y) * w,
                     down = static_cast<size_t>(std::min(h - 1, y + 1)) * w;
        for (int k = 0; k < 3; k++) {
            const uint16_t *c = work.c[k].get();
            for (int x = 0; x < w; x++) column[x] = (c[up + x] >> 8) + (c[mid + x] >> 8) + (c[down + x] >> 8);
            for (int x = 0; x < w; x++) {
                cur[k * w + x] = column[std::max(0, x - 1)] + column[x] + column[std::min(w - 1, x + 1)];
            }
        }
        for (int x = 0; x < w; x++) {
            int dh = 0, dv = 0;
            for (int k = 0; k < 3; k++) {
                if (x > 0) dh += std::abs(cur[k * w + x] - cur[k * w + x - 1]);
                if (y > 0) dv += std::abs(cur[k * w + x] - prev[k * w + x]);
            }
            work.dh[mid + x] = static_cast<uint8_t>(std::min(dh / 9, 255));
            work.dv[mid + x] = static_cast<uint8_t>(std::min(dv / 9, 255));
        }
        std::swap(prev, cur);
    }
    return true;
}

// One step of the recursive filter: v moves towards its neighbour by weight k (Q15).
inline void pull(uint16_t &v, int neighbour, int k) {
    v = static_cast<uint16_t>(v + (((neighbour - v) * k + 16384) >> 15));
}

// Domain transform recursive filter (Gastal & Oliveira 2011): each iteration filters the rows
// left-right and back, then the columns down and up (row by row, for the cache), with a feedback
// weight a^(1 + sigmaS / sigmaR * distance) that nearly stops at colour edges. Linear time.
bool smooth(Work &work, const CartoonParams &p, float scale, const Instance &in) {
    const int w = work.w, h = work.h, iterations = 3;
    const float sigmaS = p.sigmaS * scale;
    uint16_t *c0 = work.c[0].get(), *c1 = work.c[1].get(), *c2 = work.c[2].get();
    for (int it = 0; it < iterations; it++) {
        float sigmaH = sigmaS * std::sqrt(3.0f) * std::pow(2.0f, static_cast<float>(iterations - it - 1)) /
                       std::sqrt(std::pow(4.0f, static_cast<float>(iterations)) - 1);
        float a = std::exp(-std::sqrt(2.0f) / sigmaH);
        int weight[256];
        for (int d = 0; d < 256; d++) {
            weight[d] = static_cast<int>(32768 * std::pow(a, 1 + sigmaS / p.sigmaR * d / 255.0f));
        }
        for (int y = 0; y < h; y++) {
            if (in.aborted) return false;
            const size_t r = static_cast<size_t>(y) * w;
            const uint8_t *d = &work.dh[r];
            for (int x = 1; x < w; x++) {
                int k = weight[d[x]];
                pull(c0[r + x], c0[r + x - 1], k);
                pull(c1[r + x], c1[r + x - 1], k);
                pull(c2[r + x], c2[r + x - 1], k);
            }
            for (int x = w - 2; x >= 0; x--) {
                int k = weight[d[x + 1]];
                pull(c0[r + x], c0[r + x + 1], k);
                pull(c1[r + x], c1[r + x + 1], k);
                pull(c2[r + x], c2[r + x + 1], k);
            }
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 1; n < h; n++) {
                if (in.aborted) return false;
                // Down: row y takes from y - 1; up: row y takes from y + 1.
                const int y = pass == 0 ? n : h - 1 - n, from = pass == 0 ? y - 1 : y + 1;
                const size_t r = static_cast<size_t>(y) * w, f = static_cast<size_t>(from) * w;
                const uint8_t *d = &work.dv[pass == 0 ? r : f];
                for (auto &c : work.c) {
                    uint16_t *dst = &c[r];
                    const uint16_t *src = &c[f];
                    for (int x = 0; x < w; x++) pull(dst[x], src[x], weight[d[x]]);
                }
            }
        }
    }
    return true;
}

// Quantises the smoothed luminance into soft bands, darkens strong edges and writes the rows
// back with their own alpha.
bool finish(JNIEnv *env, jintArray data, Work &work, const CartoonParams &p, float scale,
            const Instance &in) {
    const int w = work.w, h = work.h;
    // The distances are no longer needed: dh now holds the smoothed luminance.
    uint8_t *lum = work.dh.get();
    for (int y = 0; y < h; y++) {
        if (in.aborted) return false;
        for (size_t i = static_cast<size_t>(y) * w, end = i + w; i < end; i++) {
            lum[i] = static_cast<uint8_t>((77 * (work.c[0][i] >> 8) + 150 * (work.c[1][i] >> 8) +
                                           29 * (work.c[2][i] >> 8)) >> 8);
        }
    }
    // Soft quantisation (after Winnemoeller et al.): around each band boundary q the luminance
    // steps from q - band / 2 to q + band / 2, as hard as sharpness; in between it stays nearly
    // flat. The colour is shifted by the same amount, which keeps its hue.
    int shift[256];
    const float band = 255.0f / p.bands;
    for (int v = 0; v < 256; v++) {
        float q = std::round(v / band) * band;
        shift[v] = static_cast<int>(std::lround(q + band / 2 * std::tanh(p.sharpness * (v - q)) - v));
    }
    // Sobel reaches over s pixels, so the outlines keep their width relative to the picture.
    const int s = std::max(1, static_cast<int>(std::lround(scale)));
    std::vector<jint> row(w);
    for (int y = 0; y < h; y++) {
        if (in.aborted) return false;
        env->GetIntArrayRegion(data, static_cast<jsize>(y) * w, w, row.data());
        const uint8_t *up = &lum[static_cast<size_t>(std::max(0, y - s)) * w];
        const uint8_t *mid = &lum[static_cast<size_t>(y) * w];
        const uint8_t *down = &lum[static_cast<size_t>(std::min(h - 1, y + s)) * w];
        for (int x = 0; x < w; x++) {
            const int l = std::max(0, x - s), r = std::min(w - 1, x + s);
            int gx = (up[r] + 2 * mid[r] + down[r]) - (up[l] + 2 * mid[l] + down[l]);
            int gy = (down[l] + 2 * down[x] + down[r]) - (up[l] + 2 * up[x] + up[r]);
            float m = (std::abs(gx) + std::abs(gy)) / 1020.0f;
            float keep = 1 - p.darkness * smoothstep(p.edgeLo, p.edgeHi, m);
            const size_t i = static_cast<size_t>(y) * w + x;
            const int d = shift[mid[x]];
            uint32_t out = static_cast<uint32_t>(row[x]) & 0xff000000u;
            for (int k = 0; k < 3; k++) {
                int v = std::min(255, std::max(0, (work.c[k][i] >> 8) + d));
                out |= static_cast<uint32_t>(v * keep + 0.5f) << (16 - 8 * k);
            }
            row[x] = static_cast<jint>(out);
        }
        env->SetIntArrayRegion(data, static_cast<jsize>(y) * w, w, row.data());
    }
    return true;
}

void cartoon(JNIEnv *env, jintArray data, int w, int h, int level, bool portrait, const Instance &in) {
    const CartoonParams p = cartoonParams(level, portrait);
    // Lengths scale with the picture, so a preview and the full image look alike.
    const float scale = std::max(0.25f, std::max(w, h) / 1000.0f);
    if (in.aborted) return;
    Work work{w, h, {}, {}, {}};
    try {
        const size_t n = static_cast<size_t>(w) * h;
        for (auto &c : work.c) c.reset(new uint16_t[n]);
        work.dh.reset(new uint8_t[n]);
        work.dv.reset(new uint8_t[n]);
    } catch (const std::bad_alloc &) {
        return;
    }
    if (!readImage(env, data, work, in)) return;
    if (!smooth(work, p, scale, in)) return;
    finish(env, data, work, p, scale, in);
}

void oilPaint(JNIEnv *env, jintArray data, int w, int h, int level, int size, const Instance &in) {
    const int bins = std::min(256, std::max(1, level));
    const int radius = std::min(std::max(w, h), std::max(0, size));
    std::vector<jint> src, row(w);
    std::vector<uint8_t> bin;
    std::vector<int> count(bins);
    std::vector<int64_t> sum(3 * bins);
    try {
        src.resize(static_cast<size_t>(w) * h);
        bin.resize(src.size());
    } catch (const std::bad_alloc &) {
        return;
    }
    env->GetIntArrayRegion(data, 0, static_cast<jsize>(src.size()), src.data());
    for (size_t i = 0; i < src.size(); i++) {
        uint32_t p = src[i];
        int v = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
        bin[i] = static_cast<uint8_t>(v * bins / 256);
    }
    for (int y = 0; y < h; y++) {
        if (in.aborted) return;
        const int y0 = std::max(0, y - radius), y1 = std::min(h - 1, y + radius);
        // Adds (sign 1) or removes (sign -1) column x of the window to the bin histogram.
        auto column = [&](int x, int sign) {
            for (int yy = y0; yy <= y1; yy++) {
                const size_t i = static_cast<size_t>(yy) * w + x;
                uint32_t p = src[i];
                const int b = bin[i];
                count[b] += sign;
                sum[3 * b] += sign * static_cast<int>((p >> 16) & 0xff);
                sum[3 * b + 1] += sign * static_cast<int>((p >> 8) & 0xff);
                sum[3 * b + 2] += sign * static_cast<int>(p & 0xff);
            }
        };
        std::fill(count.begin(), count.end(), 0);
        std::fill(sum.begin(), sum.end(), 0);
        for (int x = 0; x <= std::min(w - 1, radius); x++) column(x, 1);
        for (int x = 0; x < w; x++) {
            const int b = static_cast<int>(std::max_element(count.begin(), count.end()) - count.begin());
            const int n = count[b];
            uint32_t p = static_cast<uint32_t>(src[static_cast<size_t>(y) * w + x]) & 0xff000000u;
            p |= static_cast<uint32_t>(sum[3 * b] / n) << 16 | static_cast<uint32_t>(sum[3 * b + 1] / n) << 8 |
                 static_cast<uint32_t>(sum[3 * b + 2] / n);
            row[x] = static_cast<jint>(p);
            if (x - radius >= 0) column(x - radius, -1);
            if (x + radius + 1 < w) column(x + radius + 1, 1);
        }
        env->SetIntArrayRegion(data, static_cast<jsize>(y) * w, w, row.data());
    }
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_jp_valmevia_cutoutcamera_wrapper_Filter_newInstance(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new (std::nothrow) Instance());
}

JNIEXPORT void JNICALL Java_jp_valmevia_cutoutcamera_wrapper_Filter_deleteInstance(JNIEnv *, jobject, jlong handle) {
    delete instance(handle);
}

JNIEXPORT void JNICALL Java_jp_valmevia_cutoutcamera_wrapper_Filter_abort(JNIEnv *, jobject, jlong handle) {
    if (handle != 0) instance(handle)->aborted = true;
}

JNIEXPORT void JNICALL Java_jp_valmevia_cutoutcamera_wrapper_Filter_cartoon(
        JNIEnv *env, jobject, jlong handle, jintArray data, jint w, jint h, jint level, jboolean portrait) {
    if (handle != 0 && validImage(env, data, w, h)) {
        cartoon(env, data, w, h, level, portrait == JNI_TRUE, *instance(handle));
    }
}

JNIEXPORT void JNICALL Java_jp_valmevia_cutoutcamera_wrapper_Filter_oilPaint(
        JNIEnv *env, jobject, jlong handle, jintArray data, jint w, jint h, jint level, jint size) {
    if (handle != 0 && validImage(env, data, w, h)) {
        oilPaint(env, data, w, h, level, size, *instance(handle));
    }
}

}  // extern "C"
