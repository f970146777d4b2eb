/*
 * Stand-in for the z/OS host's native interface under a Linux Java 17 JVM run with the EBCDIC
 * default charset (-Dfile.encoding=IBM1047, see stubs/bin/zos-java).
 *
 * The toolkit relies on EBCDIC being the default charset, as it is on z/OS. On Linux, though,
 * the operating system talks UTF-8, and Java 17 gets three things wrong with that setting:
 *  1. System.getenv() returns null for everything: java.lang.ProcessEnvironment decodes the
 *     environment's bytes with the default charset, so every name comes out as garbage.
 *  2. No child process can be started ("Cannot run program ...: error=2"): java.lang.ProcessImpl
 *     turns the program path, the arguments, the working directory and jspawnhelper's path into
 *     bytes with String.getBytes(), i.e. into EBCDIC, which Linux does not understand.
 *     (Java 18+ uses the native encoding there, but no longer honours -Dfile.encoding=IBM1047.)
 *  3. The toolkit writes shell scripts with FileWriter, so in EBCDIC, and runs them. The z/OS
 *     shell reads EBCDIC; the Linux kernel and /bin/sh do not.
 *
 * This agent rewrites those JDK classes as they are loaded:
 *  - in ProcessImpl and ProcessEnvironment (and their nested classes) every default-charset
 *    String.getBytes() / new String(byte[]...) uses UTF-8, the host's native encoding, instead;
 *  - ProcessImpl.start(...) first passes its command through scriptCommand(), which runs a
 *    program file that begins with EBCDIC "#!" as "/bin/sh <UTF-8 copy of it> args...".
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ZosJvmAgent {

    private static final String START_DESC = "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;"
            + "[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader != null || name == null || !(name.equals("java/lang/ProcessImpl")
                        || name.startsWith("java/lang/ProcessImpl$")
                        || name.equals("java/lang/ProcessEnvironment")
                        || name.startsWith("java/lang/ProcessEnvironment$"))) {
                    return null;
                }
                try {
                    return rewrite(bytes);
                } catch (Throwable t) { // a transformer's exceptions are otherwise silently dropped
                    System.err.println("ZosJvmAgent: cannot rewrite " + name + ": " + t);
                    return null;
                }
            }
        });
    }

    private static byte[] rewrite(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        final boolean processImpl = reader.getClassName().equals("java/lang/ProcessImpl");
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                MethodVisitor mv = new NativeCharset(super.visitMethod(access, name, desc, sig, exc));
                if (processImpl && name.equals("start") && desc.equals(START_DESC)) {
                    mv = new ScriptStart(mv);
                }
                return mv;
            }
        }, 0);
        return writer.toByteArray();
    }

    /** Makes String.getBytes() and new String(byte[][, int, int]) use UTF-8, not the default charset. */
    private static final class NativeCharset extends MethodVisitor {
        NativeCharset(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
            if (owner.equals("java/lang/String")) {
                if (op == Opcodes.INVOKEVIRTUAL && name.equals("getBytes") && desc.equals("()[B")) {
                    utf8();
                    desc = "(Ljava/nio/charset/Charset;)[B";
                } else if (op == Opcodes.INVOKESPECIAL && name.equals("<init>")
                        && (desc.equals("([B)V") || desc.equals("([BII)V"))) {
                    utf8();
                    desc = desc.replace(")V", "Ljava/nio/charset/Charset;)V");
                }
            }
            super.visitMethodInsn(op, owner, name, desc, itf);
        }

        private void utf8() {
            super.visitFieldInsn(Opcodes.GETSTATIC, "java/nio/charset/StandardCharsets", "UTF_8",
                    "Ljava/nio/charset/Charset;");
        }
    }

    /**
     * Inserts at the start of ProcessImpl.start(cmdarray, env, dir, ...):
     *   cmdarray = (String[]) Class.forName("standin.ZosJvmAgent", true, ClassLoader.getSystemClassLoader())
     *       .getMethod("scriptCommand", String[].class, String.class).invoke(null, cmdarray, dir);
     * (reflection, because java.base cannot link to a class on the class path).
     */
    private static final class ScriptStart extends MethodVisitor {
        ScriptStart(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            MethodVisitor mv = this.mv; // emit straight to the next visitor
            mv.visitLdcInsn(ZosJvmAgent.class.getName());
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/ClassLoader", "getSystemClassLoader",
                    "()Ljava/lang/ClassLoader;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
                    "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
            mv.visitLdcInsn("scriptCommand");
            mv.visitInsn(Opcodes.ICONST_2);
            mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
            mv.visitInsn(Opcodes.DUP);
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitLdcInsn(Type.getType(String[].class));
            mv.visitInsn(Opcodes.AASTORE);
            mv.visitInsn(Opcodes.DUP);
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitLdcInsn(Type.getType(String.class));
            mv.visitInsn(Opcodes.AASTORE);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getMethod",
                    "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ICONST_2);
            mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            mv.visitInsn(Opcodes.DUP);
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ALOAD, 0); // cmdarray
            mv.visitInsn(Opcodes.AASTORE);
            mv.visitInsn(Opcodes.DUP);
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitVarInsn(Opcodes.ALOAD, 2); // dir
            mv.visitInsn(Opcodes.AASTORE);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke",
                    "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            mv.visitTypeInsn(Opcodes.CHECKCAST, "[Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, 0);
        }
    }

    /**
     * Called by ProcessImpl.start: if the program (cmd[0], a path, resolved against dir when
     * relative) is a script starting with EBCDIC "#!", returns {"/bin/sh", UTF-8 copy, args...};
     * otherwise returns cmd unchanged. Bare names (looked up on PATH) are left alone.
     */
    public static String[] scriptCommand(String[] cmd, String dir) {
        if (cmd == null || cmd.length == 0 || cmd[0] == null || cmd[0].indexOf('/') < 0) {
            return cmd;
        }
        File program = new File(cmd[0]);
        if (!program.isAbsolute() && dir != null) {
            program = new File(dir, cmd[0]);
        }
        if (!program.isFile()) {
            return cmd;
        }
        try {
            byte[] head = new byte[2];
            try (InputStream in = new FileInputStream(program)) {
                // Only the two bytes "#!" are checked, and every such script is then run by
                // /bin/sh whatever interpreter its first line names, unlike z/OS UNIX, whose
                // kernel reads the "#!" line and starts the interpreter named there.
                if (in.read(head) != 2 || head[0] != 0x7B || head[1] != 0x5A) { // EBCDIC "#!"
                    return cmd;
                }
            }
            String text = new String(Files.readAllBytes(program.toPath()), Charset.forName("IBM1047"));
            File copy = File.createTempFile("zos-script-", ".sh");
            copy.deleteOnExit();
            Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
            String[] shell = new String[cmd.length + 1];
            shell[0] = "/bin/sh";
            shell[1] = copy.getPath();
            System.arraycopy(cmd, 1, shell, 2, cmd.length - 1);
            return shell;
        } catch (IOException | RuntimeException e) {
            System.err.println("ZosJvmAgent: cannot convert EBCDIC script " + program + ": " + e);
            return cmd;
        }
    }
}
