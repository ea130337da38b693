-- KEYS[1]: the token. Frees the lock it holds, only while that lock is still held by this token.
local lock = redis.call('GET', KEYS[1])
if not lock then
    return 'NOT_HELD'
end
redis.call('DEL', KEYS[1])
if redis.call('GET', lock) == KEYS[1] then
    redis.call('DEL', lock)
    return 'RELEASED'
end
return 'NOT_HELD'
