/*
 * Adds no members to ReceiverDirective; its nested decorator subclass only keeps a reference to
 * another instance that it wraps.
 */
package com.zalritia.voting.comm;

public class ReceiverDirectiveK12RF extends ReceiverDirective {
    public static class DirectiveK12RFDecorator extends ReceiverDirectiveK12RF {
        private ReceiverDirectiveK12RF m_directive;

        public DirectiveK12RFDecorator(ReceiverDirectiveK12RF directive) {
            m_directive = directive;
        }
    }
}
