package se.obnetor.library.keywords

// Only constructed so far; no keywords are resolved.
class KeyWordResolver
