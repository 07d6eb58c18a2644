// Host stand-in: Robolectric's class instrumentor, except that the private copy it makes of each SDK method keeps no annotations, so that each annotated method exists once, as on a device (the SDK's symbol registries find methods by annotation).
package kr.go.velrilin.worknet.host;

import org.objectweb.asm.tree.MethodNode;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.MutableClass;

public class SdkClassInstrumentor extends ClassInstrumentor {
    @Override
    protected void instrumentNormalMethod(MutableClass mutableClass, MethodNode method) {
        super.instrumentNormalMethod(mutableClass, method);
        // method is now the renamed private copy; the method under the original name keeps them
        if (mutableClass.getName().startsWith("com.telsarix.")) {
            method.visibleAnnotations = null;
        }
    }
}
