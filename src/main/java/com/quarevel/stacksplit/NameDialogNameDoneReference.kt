package com.quarevel.stacksplit

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppModel.nameDone for the name dialog.
internal class NameDialogNameDoneReference(receiver: Any) : FunctionReferenceImpl(
      /* arity = */ 0,
      /* receiver = */ receiver,
      /* owner = */ AppModel::class.java,
      /* name = */ "nameDone",
      /* signature = */ "nameDone()V",
      /* flags = */ 0,
   ), Function0<Any?> {
    /**
     * Casts the stored receiver back to AppModel; constructing this with any other receiver fails
     * here at call time.
     */
    override fun invoke() {
      (this.receiver as AppModel).nameDone()
    }
}
