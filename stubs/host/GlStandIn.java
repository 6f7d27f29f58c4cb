// Stand-in for the device's OpenGL ES 1.x driver, for the start and the tests, where there is no
// GL: keeps matrix state and object ids, draws nothing. It is a java.lang.reflect.Proxy over GL10,
// GL10Ext, GL11, GL11Ext and GL11ExtensionPack. Handled for real: glMatrixMode, glLoadIdentity,
// glLoadMatrixf, glMultMatrixf, glFrustumf, glOrthof, glTranslatef, glRotatef, glScalef,
// glPushMatrix, glPopMatrix (modelview, projection and texture stacks, column-major as OpenGL,
// plain Java math), glViewport, glGetFloatv(GL_MODELVIEW_MATRIX / GL_PROJECTION_MATRIX /
// GL_TEXTURE_MATRIX, float[], offset), glGetIntegerv(GL_VIEWPORT, int[], offset),
// glGenTextures and glGenBuffers (increasing ids, int[] form), glGetError (GL_NO_ERROR). Every
// other method does nothing and returns 0, false or null. Each call is counted by method name.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class GlStandIn {

    private GlStandIn() {
    }

    /** A new GL object with identity matrices, a 0,0,0,0 viewport and no ids handed out. */
    public static GL11 create() {
        return (GL11) Proxy.newProxyInstance(GlStandIn.class.getClassLoader(), new Class<?>[] {
                GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
                new State());
    }

    /** How often methodName (all its overloads) was called on gl, which create() made. */
    public static int calls(GL10 gl, String methodName) {
        State state = (State) Proxy.getInvocationHandler(gl);
        synchronized (state) {
            return state.calls.getOrDefault(methodName, 0);
        }
    }

    private static final class State implements InvocationHandler {
        final Map<String, Integer> calls = new HashMap<>();
        final Map<Integer, Deque<float[]>> stacks = new HashMap<>();
        int mode = GL10.GL_MODELVIEW;
        final int[] viewport = new int[4];
        int nextTexture = 1;
        int nextBuffer = 1;

        State() {
            for (int m : new int[] {GL10.GL_MODELVIEW, GL10.GL_PROJECTION, GL10.GL_TEXTURE}) {
                Deque<float[]> stack = new ArrayDeque<>();
                stack.push(identity());
                stacks.put(m, stack);
            }
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] a) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals": return proxy == a[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "GlStandIn@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            calls.merge(name, 1, Integer::sum);
            Deque<float[]> stack = stacks.get(mode);
            switch (name) {
                case "glMatrixMode":
                    // Any mode other than modelview, projection or texture is ignored without
                    // recording an error, and glGetError never reports one. A real driver records
                    // GL_INVALID_ENUM here.
                    if (stacks.containsKey((Integer) a[0])) {
                        mode = (Integer) a[0];
                    }
                    return null;
                case "glLoadIdentity":
                    stack.pop();
                    stack.push(identity());
                    return null;
                case "glLoadMatrixf":
                    stack.pop();
                    stack.push(read(a));
                    return null;
                case "glMultMatrixf":
                    multiply(stack, read(a));
                    return null;
                case "glFrustumf":
                case "glOrthof": {
                    float l = f(a[0]), r = f(a[1]), b = f(a[2]), t = f(a[3]), n = f(a[4]), fa = f(a[5]);
                    float[] m = new float[16];
                    if (name.equals("glFrustumf")) {
                        m[0] = 2 * n / (r - l);
                        m[5] = 2 * n / (t - b);
                        m[8] = (r + l) / (r - l);
                        m[9] = (t + b) / (t - b);
                        m[10] = -(fa + n) / (fa - n);
                        m[11] = -1;
                        m[14] = -2 * fa * n / (fa - n);
                    } else {
                        m[0] = 2 / (r - l);
                        m[5] = 2 / (t - b);
                        m[10] = -2 / (fa - n);
                        m[12] = -(r + l) / (r - l);
                        m[13] = -(t + b) / (t - b);
                        m[14] = -(fa + n) / (fa - n);
                        m[15] = 1;
                    }
                    multiply(stack, m);
                    return null;
                }
                case "glTranslatef": {
                    float[] m = identity();
                    m[12] = f(a[0]);
                    m[13] = f(a[1]);
                    m[14] = f(a[2]);
                    multiply(stack, m);
                    return null;
                }
                case "glScalef": {
                    float[] m = identity();
                    m[0] = f(a[0]);
                    m[5] = f(a[1]);
                    m[10] = f(a[2]);
                    multiply(stack, m);
                    return null;
                }
                case "glRotatef": {
                    double rad = Math.toRadians(f(a[0]));
                    double x = f(a[1]), y = f(a[2]), z = f(a[3]);
                    double len = Math.sqrt(x * x + y * y + z * z);
                    if (len == 0) {
                        return null;
                    }
                    x /= len;
                    y /= len;
                    z /= len;
                    double c = Math.cos(rad), s = Math.sin(rad), k = 1 - c;
                    multiply(stack, new float[] {
                            (float) (x * x * k + c), (float) (y * x * k + z * s), (float) (x * z * k - y * s), 0,
                            (float) (x * y * k - z * s), (float) (y * y * k + c), (float) (y * z * k + x * s), 0,
                            (float) (x * z * k + y * s), (float) (y * z * k - x * s), (float) (z * z * k + c), 0,
                            0, 0, 0, 1});
                    return null;
                }
                // Pushes are unbounded here, whereas a real driver stops at its stack depth limit
                // and records GL_STACK_OVERFLOW.
                case "glPushMatrix":
                    stack.push(stack.peek().clone());
                    return null;
                // Popping the last matrix leaves it in place, as OpenGL does, but without the
                // GL_STACK_UNDERFLOW error that a real driver records.
                case "glPopMatrix":
                    if (stack.size() > 1) {
                        stack.pop();
                    }
                    return null;
                case "glViewport":
                    for (int i = 0; i < 4; i++) {
                        viewport[i] = (Integer) a[i];
                    }
                    return null;
                // Only the three matrix queries are answered. Any other pname, here and in
                // glGetIntegerv apart from GL_VIEWPORT, leaves the caller's array unchanged, where
                // a real driver writes the queried state.
                case "glGetFloatv":
                    if (a[1] instanceof float[]) {
                        int pname = (Integer) a[0];
                        int which = pname == GL11.GL_MODELVIEW_MATRIX ? GL10.GL_MODELVIEW
                                : pname == GL11.GL_PROJECTION_MATRIX ? GL10.GL_PROJECTION
                                : pname == GL11.GL_TEXTURE_MATRIX ? GL10.GL_TEXTURE : 0;
                        if (which != 0) {
                            System.arraycopy(stacks.get(which).peek(), 0, a[1], (Integer) a[2], 16);
                        }
                    }
                    return null;
                case "glGetIntegerv":
                    if (a[1] instanceof int[] && (Integer) a[0] == GL11.GL_VIEWPORT) {
                        System.arraycopy(viewport, 0, a[1], (Integer) a[2], 4);
                    }
                    return null;
                case "glGenTextures":
                case "glGenBuffers":
                    if (a[1] instanceof int[]) {
                        for (int i = 0; i < (Integer) a[0]; i++) {
                            ((int[]) a[1])[(Integer) a[2] + i] =
                                    name.equals("glGenTextures") ? nextTexture++ : nextBuffer++;
                        }
                    }
                    return null;
                // glGetString gives null here, while a real driver returns its vendor, renderer,
                // version and extension strings.
                default:
                    return defaultValue(method.getReturnType());
            }
        }

        private static float f(Object o) {
            return (Float) o;
        }

        private static float[] identity() {
            float[] m = new float[16];
            m[0] = m[5] = m[10] = m[15] = 1;
            return m;
        }

        /** The 16 floats of a (float[], offset) or (FloatBuffer) argument list. */
        private static float[] read(Object[] a) {
            float[] m = new float[16];
            if (a[0] instanceof float[]) {
                System.arraycopy(a[0], (Integer) a[1], m, 0, 16);
            } else {
                FloatBuffer buffer = (FloatBuffer) a[0];
                for (int i = 0; i < 16; i++) {
                    m[i] = buffer.get(buffer.position() + i);
                }
            }
            return m;
        }

        /** Replaces the top of stack with top * m (column-major). */
        private static void multiply(Deque<float[]> stack, float[] m) {
            float[] top = stack.pop();
            float[] out = new float[16];
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    float sum = 0;
                    for (int k = 0; k < 4; k++) {
                        sum += top[k * 4 + row] * m[col * 4 + k];
                    }
                    out[col * 4 + row] = sum;
                }
            }
            stack.push(out);
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            if (type == double.class) return 0d;
            if (type == short.class) return (short) 0;
            if (type == byte.class) return (byte) 0;
            if (type == char.class) return (char) 0;
            return null; // void and objects
        }
    }
}
