/* Stand-in for libshm, the native side of VelvaNix.shm: the VelvaNix paint
   system's shared picture buffers, which belong to the host system and are
   not in this repository.  Written from shm.java's native methods only.

   The buffers live as picture files (binary PGM/PPM, 8 bits, maxval 255) in
   the folder named by the environment variable VELVANIX_SHM_DIR, read by _init
   in name order and written back by _finit; other files are left alone.  One
   buffer a channel.
   Values are held in 8 bits; _rd/_rdblk give 0..4095 and _wr/_wrblk take
   0..4095, converting here; _setblk gets a value shm.java already scaled to
   8 bits.  Blocks are gr's (left, top, right, bottom), inclusive.

   Built by the Maven build (pom.xml) with gcc into target/native/libshm.so. */

#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct {
   char *path;
   int xres, yres, nchan;		/* nchan 1 (P5) or 3 (P6) */
   unsigned char *pix;			/* interleaved, as in the file */
   int handed;				/* handed out by openc/nopenc */
} picture;

typedef struct {
   int pic, chan;
   char *name;
} buffer;

static picture *pics;
static int npics;
static buffer *bufs;
static int nbufs;
static jshort **rows;			/* scratch rows of _allocrow */
static int nrows;

/* next number of a PNM header, skipping blanks and # comments */
static int pnmint(FILE *f)
{
   int c, v = 0;
   while ((c = getc(f)) != EOF && (isspace(c) || c == '#'))
      if (c == '#') while ((c = getc(f)) != EOF && c != '\n') ;
   if (!isdigit(c)) return -1;
   for (; isdigit(c); c = getc(f)) v = 10 * v + (c - '0');
   return v;				/* the one blank after it is read */
}

static void loadpic(const char *dir, const char *file)
{
   char *path = malloc(strlen(dir) + strlen(file) + 2);
   sprintf(path, "%s/%s", dir, file);
   FILE *f = fopen(path, "rb");
   picture p = { path, 0, 0, 0, NULL, 0 };
   if (f && getc(f) == 'P') {
      int m = getc(f);
      p.nchan = (m == '5') ? 1 : (m == '6') ? 3 : 0;
      p.xres = pnmint(f);
      p.yres = pnmint(f);
      int maxval = pnmint(f);
      size_t n = (size_t)p.xres * p.yres * p.nchan;
      if (p.nchan && p.xres > 0 && p.yres > 0 && maxval == 255) {
	 p.pix = malloc(n);
	 if (fread(p.pix, 1, n, f) != n) { free(p.pix); p.pix = NULL; }
      }
   }
   if (f) fclose(f);
   if (!p.pix) { free(path); return; }	/* not a picture: left alone */

   pics = realloc(pics, (npics + 1) * sizeof(picture));
   pics[npics] = p;
   bufs = realloc(bufs, (nbufs + p.nchan) * sizeof(buffer));
   for (int c = 0; c < p.nchan; c++) {
      buffer *b = &bufs[nbufs++];
      b->pic = npics;
      b->chan = c;
      b->name = malloc(strlen(file) + 3);
      if (p.nchan == 1) strcpy(b->name, file);
      else sprintf(b->name, "%s.%c", file, "rgb"[c]);
   }
   npics++;
}

static int savepic(picture *p)
{
   FILE *f = fopen(p->path, "wb");
   if (!f) { perror(p->path); return -1; }
   size_t n = (size_t)p->xres * p->yres * p->nchan;
   fprintf(f, "P%c\n%d %d\n255\n", p->nchan == 1 ? '5' : '6', p->xres, p->yres);
   int ok = fwrite(p->pix, 1, n, f) == n;
   return (fclose(f) == 0 && ok) ? 0 : -1;
}

static unsigned char *at(int sb, int x, int y)
{
   picture *p = &pics[bufs[sb].pic];
   return &p->pix[((size_t)y * p->xres + x) * p->nchan + bufs[sb].chan];
}

static int valid(int sb) { return sb >= 0 && sb < nbufs; }

/* the picture of buffer sb holds (x,y) .. (r,b) */
static int inside(int sb, int x, int y, int r, int b)
{
   if (!valid(sb)) return 0;
   picture *p = &pics[bufs[sb].pic];
   return x >= 0 && y >= 0 && x <= r && y <= b && r < p->xres && b < p->yres;
}

static int to12(unsigned char v) { return (v * 4095 + 127) / 255; }

static unsigned char to8(int c)
{
   if (c <= 0) return 0;
   if (c >= 4095) return 255;
   return (unsigned char)((c * 255 + 2047) / 4095);
}

JNIEXPORT void JNICALL Java_VelvaNix_shm__1init(JNIEnv *env, jclass cl)
{
   const char *dir = getenv("VELVANIX_SHM_DIR");
   struct dirent **names;
   if (!dir) { fprintf(stderr, "shm: VELVANIX_SHM_DIR is not set\n"); return; }
   int n = scandir(dir, &names, NULL, alphasort);
   if (n < 0) { perror(dir); return; }
   for (int i = 0; i < n; i++) {
      if (names[i]->d_name[0] != '.') loadpic(dir, names[i]->d_name);
      free(names[i]);
   }
   free(names);
}

JNIEXPORT void JNICALL Java_VelvaNix_shm__1finit(JNIEnv *env, jclass cl)
{
   for (int i = 0; i < npics; i++) {
      if (pics[i].handed) savepic(&pics[i]);
      free(pics[i].path);
      free(pics[i].pix);
   }
   for (int i = 0; i < nbufs; i++) free(bufs[i].name);
   for (int i = 0; i < nrows; i++) free(rows[i]);
   free(pics); free(bufs); free(rows);
   pics = NULL; bufs = NULL; rows = NULL;
   npics = nbufs = nrows = 0;
}

/* hand out the buffers whose names hold substr, or with substr NULL those of
   the first picture not yet handed out; their handles go to buffer */
static jint handout(JNIEnv *env, const char *substr, jintArray buffer, jint bufsize)
{
   jint n = 0;
   int pic = -1;
   for (int i = 0; i < npics && pic < 0 && !substr; i++)
      if (!pics[i].handed) pic = i;
   for (int i = 0; i < nbufs && n < bufsize; i++) {
      if (substr ? strstr(bufs[i].name, substr) == NULL : bufs[i].pic != pic) continue;
      jint h = i;
      (*env)->SetIntArrayRegion(env, buffer, n++, 1, &h);
      pics[bufs[i].pic].handed = 1;
   }
   return n;
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1openc(JNIEnv *env, jclass cl, jintArray buffer, jint bufsize)
{
   return handout(env, NULL, buffer, bufsize);
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1nopenc(JNIEnv *env, jclass cl, jstring prefix, jintArray buffer, jint bufsize)
{
   const char *s = (*env)->GetStringUTFChars(env, prefix, NULL);
   jint n = handout(env, s, buffer, bufsize);
   (*env)->ReleaseStringUTFChars(env, prefix, s);
   return n;
}

JNIEXPORT jstring JNICALL Java_VelvaNix_shm__1name_1(JNIEnv *env, jobject o, jint sb)
{
   return (*env)->NewStringUTF(env, valid(sb) ? bufs[sb].name : "");
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1xres_1(JNIEnv *env, jobject o, jint sb)
{
   return valid(sb) ? pics[bufs[sb].pic].xres : 0;
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1yres_1(JNIEnv *env, jobject o, jint sb)
{
   return valid(sb) ? pics[bufs[sb].pic].yres : 0;
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1rd(JNIEnv *env, jobject o, jint sb, jint x, jint y)
{
   return inside(sb, x, y, x, y) ? to12(*at(sb, x, y)) : 0;
}

JNIEXPORT void JNICALL Java_VelvaNix_shm__1wr(JNIEnv *env, jobject o, jint sb, jint x, jint y, jint c)
{
   if (inside(sb, x, y, x, y)) *at(sb, x, y) = to8(c);
}

/* rows of the block go through the scratch row tmp of _allocrow */
JNIEXPORT void JNICALL Java_VelvaNix_shm__1rdblk(JNIEnv *env, jobject o, jint sb, jint x, jint y, jint r, jint b,
						  jshortArray buf, jint tmp)
{
   if (!inside(sb, x, y, r, b) || tmp < 0 || tmp >= nrows) return;
   int w = r - x + 1;
   for (int yy = y; yy <= b; yy++) {
      for (int i = 0; i < w; i++) rows[tmp][i] = (jshort)to12(*at(sb, x + i, yy));
      (*env)->SetShortArrayRegion(env, buf, (yy - y) * w, w, rows[tmp]);
   }
}

JNIEXPORT void JNICALL Java_VelvaNix_shm__1wrblk(JNIEnv *env, jobject o, jint sb, jint x, jint y, jint r, jint b,
						  jshortArray buf, jint tmp)
{
   if (!inside(sb, x, y, r, b) || tmp < 0 || tmp >= nrows) return;
   int w = r - x + 1;
   for (int yy = y; yy <= b; yy++) {
      (*env)->GetShortArrayRegion(env, buf, (yy - y) * w, w, rows[tmp]);
      for (int i = 0; i < w; i++) *at(sb, x + i, yy) = to8(rows[tmp][i]);
   }
}

JNIEXPORT void JNICALL Java_VelvaNix_shm__1setblk(JNIEnv *env, jobject o, jint sb, jint x, jint y, jint r, jint b,
						   jint c)
{
   if (!inside(sb, x, y, r, b)) return;
   unsigned char v = (c < 0) ? 0 : (c > 255) ? 255 : (unsigned char)c;
   for (int yy = y; yy <= b; yy++)
      for (int xx = x; xx <= r; xx++) *at(sb, xx, yy) = v;
}

JNIEXPORT jint JNICALL Java_VelvaNix_shm__1allocrow(JNIEnv *env, jobject o, jint sb)
{
   if (!valid(sb)) return -1;
   rows = realloc(rows, (nrows + 1) * sizeof(jshort *));
   rows[nrows] = malloc(pics[bufs[sb].pic].xres * sizeof(jshort));
   return nrows++;
}
