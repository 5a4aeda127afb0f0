/*
 * Runs the handlers registered under a number through ExtPluginFactory with one shared
 * ExtPluginContext. Checks their order, where the run stops, and what happens when nothing is
 * registered.
 */
package kd.scm.pds.common.extplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** The extension factory's own rule: the registered handlers run in order, up to the first that fails. */
class ExtPluginFactoryTest {

    /** Appends "mark" to the context's message. */
    public static class Mark implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            context.setMessage(context.getMessage() + ",mark");
        }
    }

    /** Fails the context. */
    public static class Refuse implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            // Clearing the success flag is what keeps the next handler from running; the message
            // still records that this one ran.
            context.setSucced(false);
            context.setMessage(context.getMessage() + ",refused");
        }
    }

    @Test
    void handlersRunInTheirOrderAndStopAtTheFirstFailure() {
        // Three handlers are registered, yet only one mark and one refusal appear, so the third is
        // never reached.
        assertEquals(3, ExtPluginFactory.getInstance().getExtPluginInstances("ExtPluginFactoryTest").size());
        ExtPluginContext context = new ExtPluginContext();
        context.setMessage("start");
        // With false the failure stays on the context and nothing is thrown.
        ExtPluginFactory.executeExtplugin("ExtPluginFactoryTest", context, false);
        assertEquals("start,mark,refused", context.getMessage());
        // The flag is set back so the second run starts from success. With true the failure is
        // thrown as KDBizException carrying the context's message, which still holds the first
        // run's text.
        context.setSucced(true);
        KDBizException thrown = assertThrows(KDBizException.class,
                () -> ExtPluginFactory.executeExtplugin("ExtPluginFactoryTest", context, true));
        assertEquals("start,mark,refused,mark,refused", thrown.getMessage());
    }

    @Test
    void aNumberWithNothingRegisteredRunsNothing() {
        ExtPluginContext context = new ExtPluginContext();
        // Even with throwing asked for, an unregistered number runs nothing and leaves the context
        // succeeded.
        ExtPluginFactory.executeExtplugin("NothingRegistered", context, true);
        assertTrue(context.isSucced());
        assertTrue(ExtPluginFactory.getInstance().getExtPluginInstances("NothingRegistered").isEmpty());
    }
}
