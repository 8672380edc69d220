package unified.vpn.sdk

class ClassSpec<T>(val type: String)

class ClassInflator private constructor() {

    /** Throws when the class has no constructor without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> inflateClass(spec: ClassSpec<out T>): T =
        Class.forName(spec.type).getConstructor().newInstance() as T

    companion object {
        private val INSTANCE = ClassInflator()

        fun getInstance() = INSTANCE
    }
}
