/*
 * Stand-in for the native curve-fit library VSTAnalysis-jni (libVSTAnalysis-jni.so) that
 * com.bratelix.android.curvefit.CurveFit loads with System.loadLibrary("VSTAnalysis-jni").
 * That library is not part of the project and can't be had; this file implements the native
 * methods CurveFit declares, written from what their callers (the fit classes in
 * gtmlib/graphtablemeter) pass and read. Built by the Maven build with gcc into target/native.
 *
 * Argument meanings follow the callers, not the parameter names in CurveFit.java:
 *   linearFit(x, y, n, flag)                     n = point count
 *   statistics(x, y, n, flag)                    n = point count
 *   lmcurvefit(x, y, n, seeds, k, fitParameter, EquationType ordinal, flag)
 *   customFit(x, y, n, seeds, k, compiledEquation, flag)
 *   customParse(equation, xName, radians, flag)
 *   sineEval/cosineEval/cosineSquaredEval(x, a, b, c, d, radians ? 1 : 0)
 *   nthInverseEval(x, A, B, n)
 * The trailing boolean flags are the callers' log switches; they change no result.
 *
 * Result layouts (status codes are CurveFitError ordinals: 0 NO_ERROR, 1 TOO_FEW_POINTS,
 * 2 EXCEPTION):
 *   linearFit:  [0] status [1] RMSE [2] slope [3] intercept [4] slope error [5] intercept error
 *               [6] r squared [7] point count [8] correlation r
 *   lmcurvefit, customFit: [0] status [1] RMSE [2..2+k) coefficients [2+k..2+2k) their errors
 *   statistics: [0] count [1] mean y [2] standard deviation (sample) [3] min y [4] x at min
 *               [5] max y [6] x at max
 * lmcurvefit and customFit run Levenberg-Marquardt from the seeds (all 1 unless there is one
 * seed per coefficient), with exact derivatives (for custom equations carried through the
 * compiled code). RMSE is sqrt(sum of squared residuals / (n - k)); a coefficient error is the
 * square root of its diagonal entry in the covariance matrix (J^T J)^-1 * RMSE^2 at the solution.
 * Fewer points than coefficients gives TOO_FEW_POINTS; values that are not numbers (ln of x <= 0,
 * NaN data) or coefficients the data can't determine give EXCEPTION.
 *
 * Equations of the built-in kinds (coefficients in storage order A, B, C, D):
 *   PROPORTIONAL A*x            LINEAR m*x+b                QUADRATIC A*x^2+B*x+C
 *   POLYNOMIAL A+B*x+C*x^2+...  POWER A*x^B                 VARIABLE_POWER A*x^n (n fixed)
 *   INVERSE A/x                 INVERSE_SQUARED A/x^2       NTH_INVERSE A/x^n+B (n fixed)
 *   NATURAL_EXPONENT A*exp(-C*x)+B      INVERSE_EXPONENT A*(1-exp(-C*x))+B
 *   NATURAL_LOG A*ln(x)+B       BASE_10_EXPONENT A*10^(B*x) BASE_10_LOG A*log(x)+B
 *   SIN A*sin(B*x+C)+D          COSINE A*cos(B*x+C)+D       COSINE_SQUARED A*cos(B*x+C)^2+D
 *   GAUSSIAN A*exp(-((x-B)/C)^2)+D      NORMALIZED_GAUSSIAN exp(-(x-m)^2/(2s^2))/(s*sqrt(2pi))
 * For the trig kinds the fit parameter (and the evals' last argument) is 1 for radians and 0
 * for degrees.
 *
 * Custom equations: a recursive-descent parser compiles the text into a byte[] program (postfix
 * code, see "compiled form" below). Syntax: numbers (1, 2.5, .5, 3e-4), the x variable name the
 * caller passes, the constant pi, coefficients (a letter optionally followed by digits: A, b,
 * k2), + - * / ^ (right associative), unary minus, parentheses, implicit multiplication (2x,
 * Ax^2, A sin(x)), and the functions sin cos tan asin acos atan exp ln log (base 10) sqrt abs
 * written in lower case and followed by '('. A run of letters splits into single-letter
 * coefficients and x ("Bx" is B*x); a function name at the end of a run followed by '(' is the
 * function ("Asin(x)" is A*sin(x)). Coefficients are numbered in alphabetical order of their
 * names. In degrees mode sin/cos/tan take degrees and asin/acos/atan give degrees.
 * customGetStatus gives {CurveFitParseError ordinal, index of the first bad character (the text
 * length when none)}; customParse gives null for an equation with an error. customIsTrig and
 * customIsRadians answer their second argument when there is no compiled equation.
 * customGetPrettyEquation writes '*' for multiplication, or a middle dot when forDisplay.
 */
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CF_PI 3.14159265358979323846

/* CurveFitError ordinals */
enum { NO_ERROR = 0, TOO_FEW_POINTS = 1, EXCEPTION = 2 };
/* CurveFitParseError ordinals */
enum { PARSE_OK = 0, PARSE_ERROR = 1, PARSE_MISSING_X = 2, PARSE_MISSING_COEFFICIENT = 3 };
/* EquationType ordinals */
enum {
    EQ_NONE, EQ_PROPORTIONAL, EQ_LINEAR, EQ_QUADRATIC, EQ_POLYNOMIAL, EQ_POWER,
    EQ_VARIABLE_POWER, EQ_INVERSE, EQ_INVERSE_SQUARED, EQ_NTH_INVERSE, EQ_NATURAL_EXPONENT,
    EQ_NATURAL_LOG, EQ_BASE_10_EXPONENT, EQ_BASE_10_LOG, EQ_SIN, EQ_COSINE_SQUARED,
    EQ_NORMALIZED_GAUSSIAN, EQ_GAUSSIAN, EQ_COSINE, EQ_INVERSE_EXPONENT, EQ_CUSTOM
};

#define LM_MAX_ITERATIONS 500
#define MAX_COLUMNS 64 /* most coefficients of any fit (custom equations) */

/* ------------------------------------------------------------------------------------------ */
/* Built-in fit kinds                                                                          */

static double to_radians(double angle, int radians)
{
    return radians ? angle : angle * CF_PI / 180.0;
}

static double polynomial(double x, const double *c, int count)
{
    double sum = 0;
    int i;
    for (i = count - 1; i >= 0; --i) {
        sum = sum * x + c[i];
    }
    return sum;
}

static double sine_of(double x, double a, double b, double c, double d, int radians)
{
    return a * sin(to_radians(b * x + c, radians)) + d;
}

static double cosine_of(double x, double a, double b, double c, double d, int radians)
{
    return a * cos(to_radians(b * x + c, radians)) + d;
}

static double cosine_squared_of(double x, double a, double b, double c, double d, int radians)
{
    double v = cos(to_radians(b * x + c, radians));
    return a * v * v + d;
}

static double gaussian_of(double x, double a, double b, double c, double d)
{
    double u = (x - b) / c;
    return a * exp(-u * u) + d;
}

static double normalized_gaussian_of(double x, double s, double m)
{
    double u = (x - m) / s;
    return exp(-0.5 * u * u) / (s * sqrt(2 * CF_PI));
}

/* Number of coefficients of a kind; degree is the polynomial degree (fit parameter). */
static int coefficient_count(int type, int degree)
{
    switch (type) {
    case EQ_PROPORTIONAL: case EQ_VARIABLE_POWER: case EQ_INVERSE: case EQ_INVERSE_SQUARED:
        return 1;
    case EQ_LINEAR: case EQ_POWER: case EQ_NTH_INVERSE: case EQ_NATURAL_LOG:
    case EQ_BASE_10_EXPONENT: case EQ_BASE_10_LOG: case EQ_NORMALIZED_GAUSSIAN:
        return 2;
    case EQ_QUADRATIC: case EQ_NATURAL_EXPONENT: case EQ_INVERSE_EXPONENT:
        return 3;
    case EQ_SIN: case EQ_COSINE_SQUARED: case EQ_GAUSSIAN: case EQ_COSINE:
        return 4;
    case EQ_POLYNOMIAL:
        return degree >= 0 ? degree + 1 : 0;
    default: /* NONE; CUSTOM takes its count from the compiled equation */
        return 0;
    }
}

/* A model's value at x; with grad != NULL also its k derivatives by the coefficients. */
typedef double (*model_fn)(const void *context, const double *p, int k, double x, double *grad);

typedef struct {
    int type;
    double parameter;
} BuiltinModel;

/* x^e and its derivative by e (taken as 0 where x^e is 0). */
static double power_and_log(double x, double e, double *by_exponent)
{
    double v = pow(x, e);
    *by_exponent = v == 0 ? 0 : v * log(x);
    return v;
}

static double builtin_gradient(const BuiltinModel *m, const double *p, int k, double x,
                               double *g)
{
    int radians = (int) m->parameter != 0, j;
    double conversion = radians ? 1 : CF_PI / 180.0, u, v, w, d;
    switch (m->type) {
    case EQ_PROPORTIONAL: g[0] = x; return p[0] * x;
    case EQ_LINEAR: g[0] = x; g[1] = 1; return p[0] * x + p[1];
    case EQ_QUADRATIC: g[0] = x * x; g[1] = x; g[2] = 1; return p[0] * x * x + p[1] * x + p[2];
    case EQ_POLYNOMIAL:
        for (j = 0, v = 1; j < k; ++j, v *= x) {
            g[j] = v;
        }
        return polynomial(x, p, k);
    case EQ_POWER:
        v = power_and_log(x, p[1], &d);
        g[0] = v; g[1] = p[0] * d;
        return p[0] * v;
    case EQ_VARIABLE_POWER: g[0] = pow(x, m->parameter); return p[0] * g[0];
    case EQ_INVERSE: g[0] = 1 / x; return p[0] / x;
    case EQ_INVERSE_SQUARED: g[0] = 1 / (x * x); return p[0] / (x * x);
    case EQ_NTH_INVERSE: g[0] = 1 / pow(x, m->parameter); g[1] = 1; return p[0] * g[0] + p[1];
    case EQ_NATURAL_EXPONENT:
        v = exp(-p[2] * x);
        g[0] = v; g[1] = 1; g[2] = -p[0] * x * v;
        return p[0] * v + p[1];
    case EQ_NATURAL_LOG: g[0] = log(x); g[1] = 1; return p[0] * g[0] + p[1];
    case EQ_BASE_10_EXPONENT:
        v = pow(10.0, p[1] * x);
        g[0] = v; g[1] = p[0] * v * x * log(10.0);
        return p[0] * v;
    case EQ_BASE_10_LOG: g[0] = log10(x); g[1] = 1; return p[0] * g[0] + p[1];
    case EQ_SIN:
        u = to_radians(p[1] * x + p[2], radians);
        d = p[0] * cos(u) * conversion;
        g[0] = sin(u); g[1] = d * x; g[2] = d; g[3] = 1;
        return p[0] * g[0] + p[3];
    case EQ_COSINE:
        u = to_radians(p[1] * x + p[2], radians);
        d = -p[0] * sin(u) * conversion;
        g[0] = cos(u); g[1] = d * x; g[2] = d; g[3] = 1;
        return p[0] * g[0] + p[3];
    case EQ_COSINE_SQUARED:
        u = to_radians(p[1] * x + p[2], radians);
        d = -2 * p[0] * cos(u) * sin(u) * conversion;
        g[0] = cos(u) * cos(u); g[1] = d * x; g[2] = d; g[3] = 1;
        return p[0] * g[0] + p[3];
    case EQ_NORMALIZED_GAUSSIAN:
        u = (x - p[1]) / p[0];
        v = normalized_gaussian_of(x, p[0], p[1]);
        g[0] = v * (u * u - 1) / p[0]; g[1] = v * u / p[0];
        return v;
    case EQ_GAUSSIAN:
        w = (x - p[1]) / p[2];
        v = exp(-w * w);
        g[0] = v; g[1] = p[0] * v * 2 * w / p[2]; g[2] = p[0] * v * 2 * w * w / p[2]; g[3] = 1;
        return p[0] * v + p[3];
    case EQ_INVERSE_EXPONENT:
        v = exp(-p[2] * x);
        g[0] = 1 - v; g[1] = 1; g[2] = p[0] * x * v;
        return p[0] * (1 - v) + p[1];
    default: return NAN;
    }
}

static double builtin_eval(const void *context, const double *p, int k, double x, double *grad)
{
    const BuiltinModel *m = (const BuiltinModel *) context;
    int radians = (int) m->parameter != 0;
    if (grad != NULL) {
        return builtin_gradient(m, p, k, x, grad);
    }
    switch (m->type) {
    case EQ_PROPORTIONAL: return p[0] * x;
    case EQ_LINEAR: return p[0] * x + p[1];
    case EQ_QUADRATIC: return p[0] * x * x + p[1] * x + p[2];
    case EQ_POLYNOMIAL: return polynomial(x, p, k);
    case EQ_POWER: return p[0] * pow(x, p[1]);
    case EQ_VARIABLE_POWER: return p[0] * pow(x, m->parameter);
    case EQ_INVERSE: return p[0] / x;
    case EQ_INVERSE_SQUARED: return p[0] / (x * x);
    case EQ_NTH_INVERSE: return p[0] / pow(x, m->parameter) + p[1];
    case EQ_NATURAL_EXPONENT: return p[0] * exp(-p[2] * x) + p[1];
    case EQ_NATURAL_LOG: return p[0] * log(x) + p[1];
    case EQ_BASE_10_EXPONENT: return p[0] * pow(10.0, p[1] * x);
    case EQ_BASE_10_LOG: return p[0] * log10(x) + p[1];
    case EQ_SIN: return sine_of(x, p[0], p[1], p[2], p[3], radians);
    case EQ_COSINE_SQUARED: return cosine_squared_of(x, p[0], p[1], p[2], p[3], radians);
    case EQ_NORMALIZED_GAUSSIAN: return normalized_gaussian_of(x, p[0], p[1]);
    case EQ_GAUSSIAN: return gaussian_of(x, p[0], p[1], p[2], p[3]);
    case EQ_COSINE: return cosine_of(x, p[0], p[1], p[2], p[3], radians);
    case EQ_INVERSE_EXPONENT: return p[0] * (1 - exp(-p[2] * x)) + p[1];
    default: return NAN;
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Least squares                                                                               */

/*
 * Householder QR least squares: minimizes |A d - b| for the m x k row-major matrix A (m >= k).
 * A and b are overwritten. r_diag receives the diagonal of R. Returns 0 when A is rank
 * deficient. With d == NULL only the factorization is done (R is left in the upper triangle
 * of A with its diagonal in r_diag).
 */
static int qr_solve(double *A, int m, int k, double *b, double *d, double *r_diag)
{
    int i, j, c;
    double column_norm[MAX_COLUMNS];
    for (j = 0; j < k; ++j) {
        column_norm[j] = 0;
        for (i = 0; i < m; ++i) {
            column_norm[j] += A[i * k + j] * A[i * k + j];
        }
        column_norm[j] = sqrt(column_norm[j]);
    }
    for (j = 0; j < k; ++j) {
        double norm = 0, alpha, vnorm2 = 0;
        for (i = j; i < m; ++i) {
            norm += A[i * k + j] * A[i * k + j];
        }
        norm = sqrt(norm);
        if (norm == 0 || !isfinite(norm)) {
            return 0;
        }
        alpha = A[j * k + j] > 0 ? -norm : norm;
        A[j * k + j] -= alpha;
        for (i = j; i < m; ++i) {
            vnorm2 += A[i * k + j] * A[i * k + j];
        }
        for (c = j + 1; c < k; ++c) {
            double s = 0, f;
            for (i = j; i < m; ++i) {
                s += A[i * k + j] * A[i * k + c];
            }
            f = 2 * s / vnorm2;
            for (i = j; i < m; ++i) {
                A[i * k + c] -= f * A[i * k + j];
            }
        }
        if (b != NULL) {
            double s = 0, f;
            for (i = j; i < m; ++i) {
                s += A[i * k + j] * b[i];
            }
            f = 2 * s / vnorm2;
            for (i = j; i < m; ++i) {
                b[i] -= f * A[i * k + j];
            }
        }
        r_diag[j] = alpha;
        /* A column that is (nearly) a combination of the ones before it: rank deficient. */
        if (fabs(alpha) <= 1e-13 * column_norm[j]) {
            return 0;
        }
    }
    if (d != NULL) {
        for (j = k - 1; j >= 0; --j) {
            double s = b[j];
            for (c = j + 1; c < k; ++c) {
                s -= A[j * k + c] * d[c];
            }
            d[j] = s / r_diag[j];
        }
    }
    return 1;
}

static double sum_squared_residuals(model_fn f, const void *context, const double *x,
                                    const double *y, int n, const double *p, int k, double *r)
{
    double sum = 0;
    int i;
    for (i = 0; i < n; ++i) {
        double residual = y[i] - f(context, p, k, x[i], NULL);
        if (r != NULL) {
            r[i] = residual;
        }
        sum += residual * residual;
    }
    return sum;
}

/* Jacobian of the model at p, n x k row-major. Returns 0 on a non-finite entry. */
static int jacobian(model_fn f, const void *context, const double *x, int n, const double *p,
                    int k, double *J)
{
    int i, j;
    for (i = 0; i < n; ++i) {
        f(context, p, k, x[i], J + (size_t) i * k);
        for (j = 0; j < k; ++j) {
            if (!isfinite(J[(size_t) i * k + j])) {
                return 0;
            }
        }
    }
    return 1;
}

/*
 * Levenberg-Marquardt (Marquardt's scaling, each step solved by QR of the damped system) from the
 * start values in p. On NO_ERROR p holds the coefficients, *rmse the RMSE and errors the
 * coefficient errors.
 */
static int lm_fit(model_fn f, const void *context, const double *x, const double *y, int n,
                  double *p, int k, double *rmse, double *errors)
{
    double *J, *r, *A, *b, *step, *trial, *scale, *r_diag;
    double S, lambda = 1e-3;
    int status = NO_ERROR, iteration, i, j;

    if (n < 1 || n < k) {
        return TOO_FEW_POINTS;
    }
    J = malloc(sizeof(double) * (size_t) n * k);
    r = malloc(sizeof(double) * n);
    A = malloc(sizeof(double) * (size_t) (n + k) * k);
    b = malloc(sizeof(double) * (n + k));
    step = malloc(sizeof(double) * (k + 1));
    trial = malloc(sizeof(double) * (k + 1));
    scale = calloc(k + 1, sizeof(double));
    r_diag = malloc(sizeof(double) * (k + 1));
    if (!J || !r || !A || !b || !step || !trial || !scale || !r_diag) {
        status = EXCEPTION;
        goto done;
    }
    S = sum_squared_residuals(f, context, x, y, n, p, k, r);
    if (!isfinite(S)) {
        status = EXCEPTION;
        goto done;
    }
    for (iteration = 0; iteration < LM_MAX_ITERATIONS && S > 0; ++iteration) {
        double previous = S, trialS = S;
        int improved = 0, small_step = 1;
        if (!jacobian(f, context, x, n, p, k, J)) {
            status = EXCEPTION;
            goto done;
        }
        for (j = 0; j < k; ++j) {
            double norm = 0;
            for (i = 0; i < n; ++i) {
                norm += J[i * k + j] * J[i * k + j];
            }
            norm = sqrt(norm);
            if (norm > scale[j]) {
                scale[j] = norm;
            }
            if (scale[j] == 0) {
                scale[j] = 1;
            }
        }
        while (lambda <= 1e16) {
            memcpy(A, J, sizeof(double) * (size_t) n * k);
            memset(A + (size_t) n * k, 0, sizeof(double) * (size_t) k * k);
            for (j = 0; j < k; ++j) {
                A[(size_t) (n + j) * k + j] = sqrt(lambda) * scale[j];
            }
            memcpy(b, r, sizeof(double) * n);
            memset(b + n, 0, sizeof(double) * k);
            if (qr_solve(A, n + k, k, b, step, r_diag)) {
                for (j = 0; j < k; ++j) {
                    trial[j] = p[j] + step[j];
                }
                trialS = sum_squared_residuals(f, context, x, y, n, trial, k, NULL);
                if (isfinite(trialS) && trialS < S) {
                    improved = 1;
                    break;
                }
            }
            lambda *= 10;
        }
        if (!improved) {
            break; /* no step lowers the sum any further: converged */
        }
        for (j = 0; j < k; ++j) {
            if (fabs(step[j]) > 1e-12 * (fabs(p[j]) + 1e-12)) {
                small_step = 0;
            }
            p[j] = trial[j];
        }
        S = sum_squared_residuals(f, context, x, y, n, p, k, r);
        lambda = lambda / 10 > 1e-12 ? lambda / 10 : 1e-12;
        if (small_step || previous - S <= 1e-15 * previous) {
            break;
        }
    }
    for (j = 0; j < k; ++j) {
        if (!isfinite(p[j])) {
            status = EXCEPTION;
            goto done;
        }
    }
    /* Coefficient errors from R of the QR factorization of J: (J^T J)^-1 = R^-1 R^-T. */
    if (!jacobian(f, context, x, n, p, k, J)) {
        status = EXCEPTION;
        goto done;
    }
    memcpy(A, J, sizeof(double) * (size_t) n * k);
    if (!qr_solve(A, n, k, NULL, NULL, r_diag)) {
        status = EXCEPTION;
        goto done;
    }
    {
        double variance = n > k ? S / (n - k) : 0;
        /* Rinv (upper triangular) in J's storage. */
        double *Rinv = J;
        memset(Rinv, 0, sizeof(double) * (size_t) k * k);
        for (j = k - 1; j >= 0; --j) {
            int c;
            Rinv[j * k + j] = 1 / r_diag[j];
            for (c = j + 1; c < k; ++c) {
                double s = 0;
                int m;
                for (m = j + 1; m <= c; ++m) {
                    s += A[j * k + m] * Rinv[m * k + c];
                }
                Rinv[j * k + c] = -s / r_diag[j];
            }
        }
        for (j = 0; j < k; ++j) {
            double s = 0;
            int c;
            for (c = j; c < k; ++c) {
                s += Rinv[j * k + c] * Rinv[j * k + c];
            }
            errors[j] = sqrt(s * variance);
        }
        *rmse = sqrt(variance);
    }
done:
    free(J); free(r); free(A); free(b); free(step); free(trial); free(scale); free(r_diag);
    return status;
}

/* ------------------------------------------------------------------------------------------ */
/* Custom equations: parser and compiled form                                                  */

/*
 * Compiled form (byte[]):
 *   [0] 'C' [1] 'F' [2] version 1 [3] flags (bit 0 radians, bit 1 uses a trig function)
 *   [4] coefficient count, then per coefficient: name length, name bytes (ASCII)
 *   then postfix code up to the end: OP_NUMBER + 8 bytes (IEEE double, big-endian), OP_X,
 *   OP_COEFFICIENT + index, OP_PI, OP_ADD, OP_SUBTRACT, OP_MULTIPLY, OP_DIVIDE, OP_POWER,
 *   OP_NEGATE, OP_FUNCTION + function index.
 */
enum { OP_NUMBER = 1, OP_X, OP_COEFFICIENT, OP_PI, OP_ADD, OP_SUBTRACT, OP_MULTIPLY, OP_DIVIDE,
       OP_POWER, OP_NEGATE, OP_FUNCTION };
enum { FN_SIN, FN_COS, FN_TAN, FN_ASIN, FN_ACOS, FN_ATAN, FN_EXP, FN_LN, FN_LOG, FN_SQRT,
       FN_ABS, FN_COUNT };
static const char *const function_names[FN_COUNT] = {
    "sin", "cos", "tan", "asin", "acos", "atan", "exp", "ln", "log", "sqrt", "abs"
};

#define MAX_COEFFICIENTS 64
#define MAX_NAME 16
#define MAX_DEPTH 200
#define FLAG_RADIANS 1
#define FLAG_TRIG 2

enum { T_NUMBER, T_X, T_COEFFICIENT, T_PI, T_FUNCTION, T_OPERATOR, T_END, T_BAD };

typedef struct {
    int kind;
    int pos;        /* index in the equation (UTF-16 units) */
    int op;         /* operator character, or function index */
    double value;
    char name[MAX_NAME];
} Token;

typedef struct {
    unsigned char *data;
    int length, capacity, failed;
} Buffer;

static void put(Buffer *buffer, unsigned char byte)
{
    if (buffer->length == buffer->capacity) {
        int capacity = buffer->capacity ? buffer->capacity * 2 : 64;
        unsigned char *data = realloc(buffer->data, capacity);
        if (data == NULL) {
            buffer->failed = 1;
            return;
        }
        buffer->data = data;
        buffer->capacity = capacity;
    }
    buffer->data[buffer->length++] = byte;
}

typedef struct {
    const jchar *text;
    int length;
    const jchar *x_name;
    int x_length;
    Token *tokens;
    int token_count, token_capacity;
    int current;
    int error_pos;  /* -1 while no error */
    int depth;
    int has_x, trig;
    int coefficient_count;
    char names[MAX_COEFFICIENTS][MAX_NAME];
    Buffer code;
} Parser;

/* strtod and printf follow the C locale's decimal point; the equation text always uses '.'. */
static double c_strtod(char *number)
{
    const char *point = localeconv()->decimal_point;
    char *dot = strchr(number, '.');
    if (dot != NULL && point != NULL && point[0] != 0 && point[1] == 0) {
        *dot = point[0];
    }
    return strtod(number, NULL);
}

static void c_format(char *out, size_t size, double value)
{
    const char *point = localeconv()->decimal_point;
    char *p;
    snprintf(out, size, "%.15g", value);
    if (point != NULL && point[0] != 0 && point[0] != '.' && point[1] == 0
            && (p = strchr(out, point[0])) != NULL) {
        *p = '.';
    }
}

static int is_letter(jchar c) { return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'); }
static int is_digit(jchar c) { return c >= '0' && c <= '9'; }
static int is_space(jchar c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }

static Token *add_token(Parser *ps, int kind, int pos)
{
    Token *t;
    if (ps->token_count == ps->token_capacity) {
        int capacity = ps->token_capacity ? ps->token_capacity * 2 : 32;
        Token *tokens = realloc(ps->tokens, sizeof(Token) * capacity);
        if (tokens == NULL) {
            return NULL;
        }
        ps->tokens = tokens;
        ps->token_capacity = capacity;
    }
    t = &ps->tokens[ps->token_count++];
    memset(t, 0, sizeof(Token));
    t->kind = kind;
    t->pos = pos;
    return t;
}

/* Does text[at..at+count) equal the ASCII word? */
static int matches(const jchar *text, int at, int count, const char *word)
{
    int i;
    if ((int) strlen(word) != count) {
        return 0;
    }
    for (i = 0; i < count; ++i) {
        if (text[at + i] != (jchar) (unsigned char) word[i]) {
            return 0;
        }
    }
    return 1;
}

/* Splits a run of letters and digits [start, end) into x, coefficients and a trailing function. */
static int lex_word(Parser *ps, int start, int end)
{
    const jchar *s = ps->text;
    int next = end, function = -1, function_length = 0, i = start, f;
    Token *t;
    while (next < ps->length && is_space(s[next])) {
        ++next;
    }
    if (matches(s, start, end - start, "pi")) {
        return add_token(ps, T_PI, start) != NULL;
    }
    if (next < ps->length && s[next] == '(') {
        for (f = 0; f < FN_COUNT; ++f) {
            int length = (int) strlen(function_names[f]);
            if (length <= end - start && length > function_length
                    && matches(s, end - length, length, function_names[f])) {
                function = f;
                function_length = length;
            }
        }
    }
    while (i < end - function_length) {
        if (ps->x_length > 0 && i + ps->x_length <= end - function_length
                && memcmp(s + i, ps->x_name, sizeof(jchar) * ps->x_length) == 0) {
            if (add_token(ps, T_X, i) == NULL) {
                return 0;
            }
            i += ps->x_length;
            if (i < end - function_length && is_digit(s[i])) {
                add_token(ps, T_BAD, i);
                return 0;
            }
        } else {
            int n = 0;
            t = add_token(ps, T_COEFFICIENT, i);
            if (t == NULL) {
                return 0;
            }
            t->name[n++] = (char) s[i++];
            while (i < end - function_length && is_digit(s[i])) {
                if (n == MAX_NAME - 1) {
                    t->kind = T_BAD;
                    t->pos = i;
                    return 0;
                }
                t->name[n++] = (char) s[i++];
            }
        }
    }
    if (function >= 0) {
        t = add_token(ps, T_FUNCTION, end - function_length);
        if (t == NULL) {
            return 0;
        }
        t->op = function;
    }
    return 1;
}

/* Tokenizes the whole equation; stops at the first character that starts no token (T_BAD). */
static void lex(Parser *ps)
{
    const jchar *s = ps->text;
    int i = 0;
    while (i < ps->length) {
        jchar c = s[i];
        if (is_space(c)) {
            ++i;
        } else if (is_digit(c) || (c == '.' && i + 1 < ps->length && is_digit(s[i + 1]))) {
            char number[64];
            int n = 0, start = i;
            Token *t;
            while (i < ps->length && (is_digit(s[i]) || s[i] == '.')) {
                if (s[i] == '.' && memchr(number, '.', n) != NULL) {
                    break;
                }
                if (n < 62) number[n++] = (char) s[i];
                ++i;
            }
            if (i < ps->length && (s[i] == 'e' || s[i] == 'E')) {
                int j = i + 1;
                if (j < ps->length && (s[j] == '+' || s[j] == '-')) {
                    ++j;
                }
                if (j < ps->length && is_digit(s[j])) {
                    while (i < j) {
                        if (n < 62) number[n++] = (char) s[i];
                        ++i;
                    }
                    while (i < ps->length && is_digit(s[i])) {
                        if (n < 62) number[n++] = (char) s[i];
                        ++i;
                    }
                }
            }
            number[n] = 0;
            t = add_token(ps, T_NUMBER, start);
            if (t == NULL) {
                return;
            }
            t->value = c_strtod(number);
        } else if (is_letter(c)) {
            int start = i;
            while (i < ps->length && (is_letter(s[i]) || is_digit(s[i]))) {
                ++i;
            }
            if (!lex_word(ps, start, i)) {
                return;
            }
        } else if (c == '+' || c == '-' || c == '*' || c == '/' || c == '^' || c == '('
                   || c == ')') {
            Token *t = add_token(ps, T_OPERATOR, i);
            if (t == NULL) {
                return;
            }
            t->op = c;
            ++i;
        } else {
            add_token(ps, T_BAD, i);
            return;
        }
    }
    add_token(ps, T_END, ps->length);
}

static Token *peek(Parser *ps)
{
    return &ps->tokens[ps->current];
}

static int is_op(Token *t, int op)
{
    return t->kind == T_OPERATOR && t->op == op;
}

static void fail(Parser *ps, Token *t)
{
    if (ps->error_pos < 0) {
        ps->error_pos = t->pos;
    }
}

static void emit_number(Parser *ps, double value)
{
    uint64_t bits;
    int i;
    memcpy(&bits, &value, sizeof bits);
    put(&ps->code, OP_NUMBER);
    for (i = 7; i >= 0; --i) {
        put(&ps->code, (unsigned char) (bits >> (8 * i)));
    }
}

static void parse_expression(Parser *ps);
static void parse_unary(Parser *ps);

static void parse_primary(Parser *ps)
{
    Token *t = peek(ps);
    int i;
    switch (t->kind) {
    case T_NUMBER:
        emit_number(ps, t->value);
        ps->current++;
        return;
    case T_X:
        put(&ps->code, OP_X);
        ps->has_x = 1;
        ps->current++;
        return;
    case T_PI:
        put(&ps->code, OP_PI);
        ps->current++;
        return;
    case T_COEFFICIENT:
        for (i = 0; i < ps->coefficient_count; ++i) {
            if (strcmp(ps->names[i], t->name) == 0) {
                break;
            }
        }
        if (i == ps->coefficient_count) {
            if (i == MAX_COEFFICIENTS) {
                fail(ps, t);
                return;
            }
            strcpy(ps->names[i], t->name);
            ps->coefficient_count++;
        }
        put(&ps->code, OP_COEFFICIENT);
        put(&ps->code, (unsigned char) i);
        ps->current++;
        return;
    case T_FUNCTION:
        ps->current++; /* the lexer saw '(' next */
        ps->current++;
        parse_expression(ps);
        if (ps->error_pos >= 0) {
            return;
        }
        if (!is_op(peek(ps), ')')) {
            fail(ps, peek(ps));
            return;
        }
        ps->current++;
        put(&ps->code, OP_FUNCTION);
        put(&ps->code, (unsigned char) t->op);
        if (t->op <= FN_ATAN) {
            ps->trig = 1;
        }
        return;
    case T_OPERATOR:
        if (t->op == '(') {
            ps->current++;
            parse_expression(ps);
            if (ps->error_pos >= 0) {
                return;
            }
            if (!is_op(peek(ps), ')')) {
                fail(ps, peek(ps));
                return;
            }
            ps->current++;
            return;
        }
        fail(ps, t);
        return;
    default:
        fail(ps, t);
        return;
    }
}

static void parse_power(Parser *ps)
{
    parse_primary(ps);
    if (ps->error_pos < 0 && is_op(peek(ps), '^')) {
        ps->current++;
        parse_unary(ps);
        put(&ps->code, OP_POWER);
    }
}

static void parse_unary(Parser *ps)
{
    Token *t = peek(ps);
    if (++ps->depth > MAX_DEPTH) {
        fail(ps, t);
        return;
    }
    if (is_op(t, '-')) {
        ps->current++;
        parse_unary(ps);
        put(&ps->code, OP_NEGATE);
    } else if (is_op(t, '+')) {
        ps->current++;
        parse_unary(ps);
    } else {
        parse_power(ps);
    }
    ps->depth--;
}

static void parse_term(Parser *ps)
{
    parse_unary(ps);
    while (ps->error_pos < 0) {
        Token *t = peek(ps);
        if (is_op(t, '*') || is_op(t, '/')) {
            ps->current++;
            parse_unary(ps);
            put(&ps->code, t->op == '*' ? OP_MULTIPLY : OP_DIVIDE);
        } else if (t->kind == T_X || t->kind == T_COEFFICIENT || t->kind == T_PI
                   || t->kind == T_FUNCTION || is_op(t, '(')) {
            parse_unary(ps); /* implicit multiplication */
            put(&ps->code, OP_MULTIPLY);
        } else {
            break;
        }
    }
}

static void parse_expression(Parser *ps)
{
    if (++ps->depth > MAX_DEPTH) {
        fail(ps, peek(ps));
        return;
    }
    parse_term(ps);
    while (ps->error_pos < 0) {
        Token *t = peek(ps);
        if (is_op(t, '+') || is_op(t, '-')) {
            ps->current++;
            parse_term(ps);
            put(&ps->code, t->op == '+' ? OP_ADD : OP_SUBTRACT);
        } else {
            break;
        }
    }
    ps->depth--;
}

static int compare_names(const void *a, const void *b)
{
    return strcmp(*(const char *const *) a, *(const char *const *) b);
}

/*
 * Parses text; returns a CurveFitParseError ordinal and sets *pos to the index of the first
 * bad character (the text length when there is none). With radians >= 0 and no error, *bytes
 * receives the compiled form (malloc'd) and *byte_count its length.
 */
static int parse_equation(const jchar *text, int length, const jchar *x_name, int x_length,
                          int radians, int *pos, unsigned char **bytes, int *byte_count)
{
    Parser ps;
    int status, i;
    memset(&ps, 0, sizeof ps);
    ps.text = text;
    ps.length = length;
    ps.x_name = x_name;
    ps.x_length = x_length;
    ps.error_pos = -1;
    lex(&ps);
    if (ps.token_count == 0 || (ps.tokens[ps.token_count - 1].kind != T_END
            && ps.tokens[ps.token_count - 1].kind != T_BAD)) {
        /* out of memory while lexing */
        free(ps.tokens);
        *pos = 0;
        return PARSE_ERROR;
    }
    parse_expression(&ps);
    if (ps.error_pos < 0 && peek(&ps)->kind != T_END) {
        fail(&ps, peek(&ps));
    }
    if (ps.error_pos < 0 && ps.code.failed) {
        ps.error_pos = 0;
    }
    if (ps.error_pos >= 0) {
        status = PARSE_ERROR;
        *pos = ps.error_pos;
    } else if (!ps.has_x) {
        status = PARSE_MISSING_X;
        *pos = length;
    } else if (ps.coefficient_count == 0) {
        status = PARSE_MISSING_COEFFICIENT;
        *pos = length;
    } else {
        status = PARSE_OK;
        *pos = length;
    }
    if (status == PARSE_OK && radians >= 0) {
        /* Coefficients are numbered in alphabetical order of their names. */
        const char *sorted[MAX_COEFFICIENTS];
        unsigned char renumber[MAX_COEFFICIENTS];
        Buffer out;
        int c;
        memset(&out, 0, sizeof out);
        for (i = 0; i < ps.coefficient_count; ++i) {
            sorted[i] = ps.names[i];
        }
        qsort(sorted, ps.coefficient_count, sizeof(char *), compare_names);
        for (i = 0; i < ps.coefficient_count; ++i) {
            renumber[(sorted[i] - ps.names[0]) / MAX_NAME] = (unsigned char) i;
        }
        put(&out, 'C');
        put(&out, 'F');
        put(&out, 1);
        put(&out, (unsigned char) ((radians ? FLAG_RADIANS : 0) | (ps.trig ? FLAG_TRIG : 0)));
        put(&out, (unsigned char) ps.coefficient_count);
        for (i = 0; i < ps.coefficient_count; ++i) {
            int n = (int) strlen(sorted[i]);
            put(&out, (unsigned char) n);
            for (c = 0; c < n; ++c) {
                put(&out, (unsigned char) sorted[i][c]);
            }
        }
        for (i = 0; i < ps.code.length; ++i) {
            unsigned char op = ps.code.data[i];
            put(&out, op);
            if (op == OP_NUMBER) {
                for (c = 1; c <= 8; ++c) {
                    put(&out, ps.code.data[i + c]);
                }
                i += 8;
            } else if (op == OP_COEFFICIENT) {
                put(&out, renumber[ps.code.data[++i]]);
            } else if (op == OP_FUNCTION) {
                put(&out, ps.code.data[++i]);
            }
        }
        if (out.failed) {
            free(out.data);
            *bytes = NULL;
            *byte_count = 0;
        } else {
            *bytes = out.data;
            *byte_count = out.length;
        }
    }
    free(ps.tokens);
    free(ps.code.data);
    return status;
}

/* A compiled equation, checked so that running it can't read out of bounds. */
typedef struct {
    unsigned char *data;
    int length;
    int flags;
    int coefficient_count;
    char names[MAX_COEFFICIENTS][MAX_NAME];
    int code_start;
    int max_depth;
} Program;

static int load_program(JNIEnv *env, jbyteArray array, Program *program)
{
    int i, depth = 0;
    memset(program, 0, sizeof *program);
    if (array == NULL) {
        return 0;
    }
    program->length = (*env)->GetArrayLength(env, array);
    if (program->length < 5) {
        return 0;
    }
    program->data = malloc(program->length);
    if (program->data == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, array, 0, program->length, (jbyte *) program->data);
    if (program->data[0] != 'C' || program->data[1] != 'F' || program->data[2] != 1
            || program->data[4] > MAX_COEFFICIENTS) {
        goto bad;
    }
    program->flags = program->data[3];
    program->coefficient_count = program->data[4];
    i = 5;
    {
        int c;
        for (c = 0; c < program->coefficient_count; ++c) {
            int n;
            if (i >= program->length) goto bad;
            n = program->data[i++];
            if (n < 1 || n >= MAX_NAME || i + n > program->length) goto bad;
            memcpy(program->names[c], program->data + i, n);
            program->names[c][n] = 0;
            i += n;
        }
    }
    program->code_start = i;
    while (i < program->length) {
        unsigned char op = program->data[i++];
        switch (op) {
        case OP_NUMBER:
            if (i + 8 > program->length) goto bad;
            i += 8;
            depth++;
            break;
        case OP_X: case OP_PI:
            depth++;
            break;
        case OP_COEFFICIENT:
            if (i >= program->length || program->data[i] >= program->coefficient_count) goto bad;
            i++;
            depth++;
            break;
        case OP_ADD: case OP_SUBTRACT: case OP_MULTIPLY: case OP_DIVIDE: case OP_POWER:
            if (depth < 2) goto bad;
            depth--;
            break;
        case OP_NEGATE:
            if (depth < 1) goto bad;
            break;
        case OP_FUNCTION:
            if (depth < 1 || i >= program->length || program->data[i] >= FN_COUNT) goto bad;
            i++;
            break;
        default:
            goto bad;
        }
        if (depth > program->max_depth) {
            program->max_depth = depth;
        }
    }
    if (depth != 1) goto bad;
    return 1;
bad:
    free(program->data);
    program->data = NULL;
    return 0;
}

static double read_number(const unsigned char *p)
{
    uint64_t bits = 0;
    double value;
    int i;
    for (i = 0; i < 8; ++i) {
        bits = (bits << 8) | p[i];
    }
    memcpy(&value, &bits, sizeof value);
    return value;
}

static double apply_function(int f, double v, int radians)
{
    double to_degrees = radians ? 1 : 180.0 / CF_PI;
    switch (f) {
    case FN_SIN: return sin(to_radians(v, radians));
    case FN_COS: return cos(to_radians(v, radians));
    case FN_TAN: return tan(to_radians(v, radians));
    case FN_ASIN: return asin(v) * to_degrees;
    case FN_ACOS: return acos(v) * to_degrees;
    case FN_ATAN: return atan(v) * to_degrees;
    case FN_EXP: return exp(v);
    case FN_LN: return log(v);
    case FN_LOG: return log10(v);
    case FN_SQRT: return sqrt(v);
    default: return fabs(v);
    }
}

/* Derivative of function f at v (v as the function takes it). */
static double function_derivative(int f, double v, int radians)
{
    double conversion = radians ? 1 : CF_PI / 180.0, c;
    switch (f) {
    case FN_SIN: return cos(to_radians(v, radians)) * conversion;
    case FN_COS: return -sin(to_radians(v, radians)) * conversion;
    case FN_TAN: c = cos(to_radians(v, radians)); return conversion / (c * c);
    case FN_ASIN: return 1 / sqrt(1 - v * v) / conversion;
    case FN_ACOS: return -1 / sqrt(1 - v * v) / conversion;
    case FN_ATAN: return 1 / (1 + v * v) / conversion;
    case FN_EXP: return exp(v);
    case FN_LN: return 1 / v;
    case FN_LOG: return 1 / (v * log(10.0));
    case FN_SQRT: return 0.5 / sqrt(v);
    default: return v > 0 ? 1 : v < 0 ? -1 : 0;
    }
}

/*
 * Runs a loaded program; p holds k coefficient values (missing ones count as NaN). With
 * grad != NULL the k derivatives by the coefficients are carried along (forward mode) and stored
 * there. A term whose operand does not depend on a coefficient adds nothing to that derivative.
 */
static double run_program(const Program *program, const double *p, int k, double x,
                          double *grad)
{
    int depth = program->max_depth, width = grad != NULL ? k : 0;
    double *stack = malloc(sizeof(double) * depth * (1 + (size_t) width));
    double *g = stack + depth; /* gradient of stack entry t at g + t * width */
    int top = 0, i = program->code_start, radians = program->flags & FLAG_RADIANS, j;
    double result;
    if (stack == NULL) {
        return NAN;
    }
    stack[0] = NAN;
    while (i < program->length) {
        unsigned char op = program->data[i++];
        double a, b, da, db;
        double *ga, *gb;
        switch (op) {
        case OP_NUMBER: case OP_X: case OP_PI: case OP_COEFFICIENT:
            if (op == OP_NUMBER) {
                stack[top] = read_number(program->data + i);
                i += 8;
            } else if (op == OP_X) {
                stack[top] = x;
            } else if (op == OP_PI) {
                stack[top] = CF_PI;
            } else {
                stack[top] = program->data[i] < k ? p[program->data[i]] : NAN;
            }
            for (j = 0; j < width; ++j) {
                g[top * width + j] = op == OP_COEFFICIENT && j == program->data[i] ? 1 : 0;
            }
            if (op == OP_COEFFICIENT) {
                i++;
            }
            top++;
            break;
        case OP_NEGATE:
            stack[top - 1] = -stack[top - 1];
            for (j = 0; j < width; ++j) {
                g[(top - 1) * width + j] = -g[(top - 1) * width + j];
            }
            break;
        case OP_FUNCTION:
            a = stack[top - 1];
            stack[top - 1] = apply_function(program->data[i], a, radians);
            if (width > 0) {
                da = function_derivative(program->data[i], a, radians);
                for (j = 0; j < width; ++j) {
                    if (g[(top - 1) * width + j] != 0) {
                        g[(top - 1) * width + j] *= da;
                    }
                }
            }
            i++;
            break;
        default:
            b = stack[--top];
            a = stack[top - 1];
            ga = g + (top - 1) * width;
            gb = g + top * width;
            switch (op) {
            case OP_ADD:
                for (j = 0; j < width; ++j) ga[j] += gb[j];
                a += b;
                break;
            case OP_SUBTRACT:
                for (j = 0; j < width; ++j) ga[j] -= gb[j];
                a -= b;
                break;
            case OP_MULTIPLY:
                for (j = 0; j < width; ++j) {
                    ga[j] = (ga[j] != 0 ? ga[j] * b : 0) + (gb[j] != 0 ? a * gb[j] : 0);
                }
                a *= b;
                break;
            case OP_DIVIDE:
                for (j = 0; j < width; ++j) {
                    ga[j] = (ga[j] != 0 ? ga[j] / b : 0) - (gb[j] != 0 ? a * gb[j] / (b * b) : 0);
                }
                a /= b;
                break;
            default: {
                double v = pow(a, b);
                da = b * pow(a, b - 1);
                db = v == 0 ? 0 : v * log(a);
                for (j = 0; j < width; ++j) {
                    ga[j] = (ga[j] != 0 ? da * ga[j] : 0) + (gb[j] != 0 ? db * gb[j] : 0);
                }
                a = v;
                break;
            }
            }
            stack[top - 1] = a;
            break;
        }
    }
    result = stack[0];
    for (j = 0; j < width; ++j) {
        grad[j] = g[j];
    }
    free(stack);
    return result;
}

static double custom_model_eval(const void *context, const double *p, int k, double x,
                                double *grad)
{
    return run_program((const Program *) context, p, k, x, grad);
}

/* Pretty printing: rebuilds infix text from the postfix code. */
typedef struct {
    char *text;
    int precedence; /* 1 +-, 2 * /, 3 unary minus, 4 ^, 5 atom */
} Piece;

static char *copy_text(const char *text)
{
    char *copy = malloc(strlen(text) + 1);
    if (copy != NULL) {
        strcpy(copy, text);
    }
    return copy;
}

static char *join(const char *a, const char *a_open, const char *op, const char *b,
                  const char *b_open)
{
    size_t size = strlen(a) + strlen(op) + strlen(b) + 5;
    char *text = malloc(size);
    if (text != NULL) {
        snprintf(text, size, "%s%s%s%s%s%s%s", *a_open ? "(" : "", a, *a_open ? ")" : "", op,
                 *b_open ? "(" : "", b, *b_open ? ")" : "");
    }
    return text;
}

static char *pretty_equation(const Program *program, const char *x_name, int for_display)
{
    Piece *stack = calloc(program->max_depth + 1, sizeof(Piece));
    int top = 0, i = program->code_start, failed = 0;
    char *result = NULL;
    const char *times = for_display ? "\xC2\xB7" : "*"; /* middle dot when shown to the user */
    if (stack == NULL) {
        return NULL;
    }
    while (i < program->length && !failed) {
        unsigned char op = program->data[i++];
        char number[40];
        char *text = NULL;
        int precedence = 5;
        switch (op) {
        case OP_NUMBER:
            c_format(number, sizeof number, read_number(program->data + i));
            i += 8;
            text = copy_text(number);
            break;
        case OP_X:
            text = copy_text(x_name);
            break;
        case OP_PI:
            text = copy_text("pi");
            break;
        case OP_COEFFICIENT:
            text = copy_text(program->names[program->data[i++]]);
            break;
        case OP_NEGATE: {
            Piece a = stack[--top];
            text = join("", "", "-", a.text, a.precedence < 3 ? "(" : "");
            precedence = 3;
            free(a.text);
            break;
        }
        case OP_FUNCTION: {
            Piece a = stack[--top];
            text = join(function_names[program->data[i++]], "", "", a.text, "(");
            free(a.text);
            break;
        }
        default: {
            Piece b = stack[--top];
            Piece a = stack[--top];
            const char *symbol;
            int left_open, right_open;
            switch (op) {
            case OP_ADD: symbol = " + "; precedence = 1; break;
            case OP_SUBTRACT: symbol = " - "; precedence = 1; break;
            case OP_MULTIPLY: symbol = times; precedence = 2; break;
            case OP_DIVIDE: symbol = "/"; precedence = 2; break;
            default: symbol = "^"; precedence = 4; break;
            }
            if (precedence == 4) {
                left_open = a.precedence <= 4;
                right_open = b.precedence < 4;
            } else {
                left_open = a.precedence < precedence;
                right_open = b.precedence <= precedence || b.precedence == 3;
            }
            text = join(a.text, left_open ? "(" : "", symbol, b.text, right_open ? "(" : "");
            free(a.text);
            free(b.text);
            break;
        }
        }
        if (text == NULL) {
            failed = 1;
        } else {
            stack[top].text = text;
            stack[top].precedence = precedence;
            top++;
        }
    }
    if (!failed && top == 1) {
        result = stack[0].text;
        top = 0;
    }
    while (top > 0) {
        free(stack[--top].text);
    }
    free(stack);
    return result;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                 */

static double *read_doubles(JNIEnv *env, jdoubleArray array, int count)
{
    double *values = malloc(sizeof(double) * (count > 0 ? count : 1));
    if (values != NULL && count > 0) {
        (*env)->GetDoubleArrayRegion(env, array, 0, count, values);
    }
    return values;
}

/* The point count n, limited to what both arrays hold. */
static int point_count(JNIEnv *env, jdoubleArray x, jdoubleArray y, jint n)
{
    int count = n;
    if (x == NULL || y == NULL) {
        return 0;
    }
    if ((*env)->GetArrayLength(env, x) < count) count = (*env)->GetArrayLength(env, x);
    if ((*env)->GetArrayLength(env, y) < count) count = (*env)->GetArrayLength(env, y);
    return count > 0 ? count : 0;
}

static jdoubleArray make_result(JNIEnv *env, const double *values, int count)
{
    jdoubleArray result = (*env)->NewDoubleArray(env, count);
    if (result != NULL) {
        (*env)->SetDoubleArrayRegion(env, result, 0, count, values);
    }
    return result;
}

/*
 * Fits model f with k coefficients to n points; seeds are used as start values when there is
 * one per coefficient, else every start value is 1. Returns [status, RMSE, k coefficients,
 * k errors].
 */
static jdoubleArray fit_result(JNIEnv *env, model_fn f, const void *context, jdoubleArray jx,
                               jdoubleArray jy, jint jn, jdoubleArray seeds, jint seed_count,
                               int k)
{
    int n = point_count(env, jx, jy, jn), j;
    double *result = calloc(2 + 2 * (size_t) k, sizeof(double));
    double *x = read_doubles(env, jx, n), *y = read_doubles(env, jy, n);
    jdoubleArray out;
    if (result == NULL || x == NULL || y == NULL) {
        free(result); free(x); free(y);
        return NULL;
    }
    for (j = 0; j < k; ++j) {
        result[2 + j] = 1;
    }
    if (seeds != NULL && seed_count == k && (*env)->GetArrayLength(env, seeds) >= k && k > 0) {
        (*env)->GetDoubleArrayRegion(env, seeds, 0, k, result + 2);
    }
    if (k <= 0 || k > MAX_COLUMNS) {
        result[0] = EXCEPTION;
    } else {
        result[0] = lm_fit(f, context, x, y, n, result + 2, k, result + 1, result + 2 + k);
    }
    out = make_result(env, result, 2 + 2 * k);
    free(result); free(x); free(y);
    return out;
}

static jchar *read_chars(JNIEnv *env, jstring string, int *length)
{
    jchar *chars;
    *length = string == NULL ? 0 : (*env)->GetStringLength(env, string);
    chars = malloc(sizeof(jchar) * (*length + 1));
    if (chars != NULL && *length > 0) {
        (*env)->GetStringRegion(env, string, 0, *length, chars);
    }
    return chars;
}

/* ------------------------------------------------------------------------------------------ */
/* Native methods of com.bratelix.android.curvefit.CurveFit                                    */

JNIEXPORT jdoubleArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_linearFit(
        JNIEnv *env, jobject self, jdoubleArray jx, jdoubleArray jy, jint jn, jboolean flag)
{
    int n = point_count(env, jx, jy, jn), i;
    double result[9] = {0};
    double *x = read_doubles(env, jx, n), *y = read_doubles(env, jy, n);
    (void) self; (void) flag;
    if (x == NULL || y == NULL) {
        result[0] = EXCEPTION;
    } else if (n < 2) {
        result[0] = TOO_FEW_POINTS;
    } else {
        double mean_x = 0, mean_y = 0, sxx = 0, syy = 0, sxy = 0, ssr = 0, slope, intercept, s;
        for (i = 0; i < n; ++i) {
            mean_x += x[i];
            mean_y += y[i];
        }
        mean_x /= n;
        mean_y /= n;
        for (i = 0; i < n; ++i) {
            sxx += (x[i] - mean_x) * (x[i] - mean_x);
            syy += (y[i] - mean_y) * (y[i] - mean_y);
            sxy += (x[i] - mean_x) * (y[i] - mean_y);
        }
        if (!(sxx > 0) || !isfinite(sxx) || !isfinite(syy) || !isfinite(sxy)) {
            result[0] = EXCEPTION; /* all x equal, or values that are not numbers */
        } else {
            slope = sxy / sxx;
            intercept = mean_y - slope * mean_x;
            for (i = 0; i < n; ++i) {
                double residual = y[i] - (slope * x[i] + intercept);
                ssr += residual * residual;
            }
            s = n > 2 ? sqrt(ssr / (n - 2)) : 0;
            result[0] = NO_ERROR;
            result[1] = s;
            result[2] = slope;
            result[3] = intercept;
            result[4] = s / sqrt(sxx);
            result[5] = s * sqrt(1.0 / n + mean_x * mean_x / sxx);
            result[8] = syy > 0 ? sxy / sqrt(sxx * syy) : 0;
            result[6] = result[8] * result[8];
            result[7] = n;
        }
    }
    free(x);
    free(y);
    return make_result(env, result, 9);
}

JNIEXPORT jdoubleArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_lmcurvefit(
        JNIEnv *env, jobject self, jdoubleArray jx, jdoubleArray jy, jint n, jdoubleArray seeds,
        jint seed_count, jdouble fit_parameter, jint type, jboolean flag)
{
    BuiltinModel model;
    (void) self; (void) flag;
    model.type = type;
    model.parameter = fit_parameter;
    return fit_result(env, builtin_eval, &model, jx, jy, n, seeds, seed_count,
                      type == EQ_CUSTOM ? 0 : coefficient_count(type, (int) floor(fit_parameter)));
}

JNIEXPORT jdoubleArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_customFit(
        JNIEnv *env, jobject self, jdoubleArray jx, jdoubleArray jy, jint n, jdoubleArray seeds,
        jint seed_count, jbyteArray equation, jboolean flag)
{
    Program program;
    jdoubleArray result;
    (void) self; (void) flag;
    if (!load_program(env, equation, &program)) {
        double failed[2] = {EXCEPTION, 0};
        return make_result(env, failed, 2);
    }
    result = fit_result(env, custom_model_eval, &program, jx, jy, n, seeds, seed_count,
                        program.coefficient_count);
    free(program.data);
    return result;
}

JNIEXPORT jdoubleArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_statistics(
        JNIEnv *env, jobject self, jdoubleArray jx, jdoubleArray jy, jint jn, jboolean flag)
{
    int n = point_count(env, jx, jy, jn), i;
    double result[7] = {0};
    double *x = read_doubles(env, jx, n), *y = read_doubles(env, jy, n);
    (void) self; (void) flag;
    if (x != NULL && y != NULL && n > 0) {
        double mean = 0, squares = 0;
        int low = 0, high = 0;
        for (i = 0; i < n; ++i) {
            mean += y[i];
            if (y[i] < y[low]) low = i;
            if (y[i] > y[high]) high = i;
        }
        mean /= n;
        for (i = 0; i < n; ++i) {
            squares += (y[i] - mean) * (y[i] - mean);
        }
        result[0] = n;
        result[1] = mean;
        result[2] = n > 1 ? sqrt(squares / (n - 1)) : 0;
        result[3] = y[low];
        result[4] = x[low];
        result[5] = y[high];
        result[6] = x[high];
    }
    free(x);
    free(y);
    return make_result(env, result, 7);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_quadraticEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c)
{
    (void) env; (void) self;
    return a * x * x + b * x + c;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_naturalLogEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b)
{
    (void) env; (void) self;
    return a * log(x) + b;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_base10LogEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b)
{
    (void) env; (void) self;
    return a * log10(x) + b;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_cosineEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c, jdouble d,
        jint radians)
{
    (void) env; (void) self;
    return cosine_of(x, a, b, c, d, radians != 0);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_cosineSquaredEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c, jdouble d,
        jint radians)
{
    (void) env; (void) self;
    return cosine_squared_of(x, a, b, c, d, radians != 0);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_sineEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c, jdouble d,
        jint radians)
{
    (void) env; (void) self;
    return sine_of(x, a, b, c, d, radians != 0);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_inverseEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a)
{
    (void) env; (void) self;
    return a / x;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_inverseSquaredEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a)
{
    (void) env; (void) self;
    return a / (x * x);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_powerEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble n)
{
    (void) env; (void) self;
    return a * pow(x, n);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_nthInverseEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble n)
{
    (void) env; (void) self;
    return a / pow(x, n) + b;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_inverseExponentEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c)
{
    (void) env; (void) self;
    return a * (1 - exp(-c * x)) + b;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_naturalExponentEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c)
{
    (void) env; (void) self;
    return a * exp(-c * x) + b;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_base10ExponentEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b)
{
    (void) env; (void) self;
    return a * pow(10.0, b * x);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_polynomialEval(
        JNIEnv *env, jobject self, jdouble x, jdoubleArray coefficients, jint count)
{
    double c[64];
    int length = coefficients == NULL ? 0 : (*env)->GetArrayLength(env, coefficients);
    (void) self;
    if (count > length) count = length;
    if (count > 64) count = 64;
    if (count <= 0) {
        return 0;
    }
    (*env)->GetDoubleArrayRegion(env, coefficients, 0, count, c);
    return polynomial(x, c, count);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_normalizedGaussianEval(
        JNIEnv *env, jobject self, jdouble x, jdouble s, jdouble m)
{
    (void) env; (void) self;
    return normalized_gaussian_of(x, s, m);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_gaussianEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a, jdouble b, jdouble c, jdouble d)
{
    (void) env; (void) self;
    return gaussian_of(x, a, b, c, d);
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_proportionalEval(
        JNIEnv *env, jobject self, jdouble x, jdouble a)
{
    (void) env; (void) self;
    return a * x;
}

JNIEXPORT jdouble JNICALL Java_com_bratelix_android_curvefit_CurveFit_customEval(
        JNIEnv *env, jobject self, jdouble x, jdoubleArray coefficients, jint count,
        jbyteArray equation, jboolean flag)
{
    Program program;
    double c[MAX_COEFFICIENTS], value;
    int length = coefficients == NULL ? 0 : (*env)->GetArrayLength(env, coefficients);
    (void) self; (void) flag;
    if (count > length) count = length;
    if (count > MAX_COEFFICIENTS) count = MAX_COEFFICIENTS;
    if (count < 0) count = 0;
    if (!load_program(env, equation, &program)) {
        return NAN;
    }
    if (count > 0) {
        (*env)->GetDoubleArrayRegion(env, coefficients, 0, count, c);
    }
    value = run_program(&program, c, count, x, NULL);
    free(program.data);
    return value;
}

JNIEXPORT jint JNICALL Java_com_bratelix_android_curvefit_CurveFit_getNumCoefficients(
        JNIEnv *env, jobject self, jint type, jint degree)
{
    (void) env; (void) self;
    return coefficient_count(type, degree);
}

JNIEXPORT jbyteArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_customParse(
        JNIEnv *env, jobject self, jstring equation, jstring x_name, jboolean radians,
        jboolean flag)
{
    int length, x_length, pos, byte_count = 0;
    jchar *text = read_chars(env, equation, &length);
    jchar *x = read_chars(env, x_name, &x_length);
    unsigned char *bytes = NULL;
    jbyteArray result = NULL;
    (void) self; (void) flag;
    if (text != NULL && x != NULL
            && parse_equation(text, length, x, x_length, radians ? 1 : 0, &pos, &bytes,
                              &byte_count) == PARSE_OK && bytes != NULL) {
        result = (*env)->NewByteArray(env, byte_count);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, byte_count, (const jbyte *) bytes);
        }
    }
    free(bytes);
    free(text);
    free(x);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_bratelix_android_curvefit_CurveFit_customGetStatus(
        JNIEnv *env, jobject self, jstring equation, jstring x_name, jboolean flag)
{
    int length, x_length;
    jint status[2] = {PARSE_ERROR, 0};
    jchar *text = read_chars(env, equation, &length);
    jchar *x = read_chars(env, x_name, &x_length);
    jintArray result;
    int pos = 0;
    (void) self; (void) flag;
    if (text != NULL && x != NULL) {
        status[0] = parse_equation(text, length, x, x_length, -1, &pos, NULL, NULL);
        status[1] = pos;
    }
    free(text);
    free(x);
    result = (*env)->NewIntArray(env, 2);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, status);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_bratelix_android_curvefit_CurveFit_customGetNumCoefficients(
        JNIEnv *env, jobject self, jbyteArray equation, jboolean flag)
{
    Program program;
    (void) self; (void) flag;
    if (!load_program(env, equation, &program)) {
        return 0;
    }
    free(program.data);
    return program.coefficient_count;
}

/* The second argument is the answer when there is no compiled equation. */
JNIEXPORT jboolean JNICALL Java_com_bratelix_android_curvefit_CurveFit_customIsTrig(
        JNIEnv *env, jobject self, jbyteArray equation, jboolean old_is_trig)
{
    Program program;
    (void) self;
    if (!load_program(env, equation, &program)) {
        return old_is_trig;
    }
    free(program.data);
    return (program.flags & FLAG_TRIG) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bratelix_android_curvefit_CurveFit_customIsRadians(
        JNIEnv *env, jobject self, jbyteArray equation, jboolean old_is_radians)
{
    Program program;
    (void) self;
    if (!load_program(env, equation, &program)) {
        return old_is_radians;
    }
    free(program.data);
    return (program.flags & FLAG_RADIANS) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_bratelix_android_curvefit_CurveFit_customGetPrettyEquation(
        JNIEnv *env, jobject self, jbyteArray equation, jstring x_name, jboolean for_display,
        jboolean flag)
{
    Program program;
    const char *x;
    char *text;
    jstring result;
    (void) self; (void) flag;
    if (!load_program(env, equation, &program)) {
        return (*env)->NewStringUTF(env, "");
    }
    x = x_name == NULL ? NULL : (*env)->GetStringUTFChars(env, x_name, NULL);
    text = pretty_equation(&program, x == NULL ? "x" : x, for_display);
    if (x != NULL) {
        (*env)->ReleaseStringUTFChars(env, x_name, x);
    }
    free(program.data);
    result = (*env)->NewStringUTF(env, text == NULL ? "" : text);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_bratelix_android_curvefit_CurveFit_customGetCoefficientName(
        JNIEnv *env, jobject self, jbyteArray equation, jint i, jstring x_name, jboolean flag)
{
    Program program;
    jstring result = NULL;
    (void) self; (void) x_name; (void) flag;
    if (!load_program(env, equation, &program)) {
        return NULL;
    }
    if (i >= 0 && i < program.coefficient_count) {
        result = (*env)->NewStringUTF(env, program.names[i]);
    }
    free(program.data);
    return result;
}
