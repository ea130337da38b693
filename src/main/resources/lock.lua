-- KEYS[1]: the lock, KEYS[2]: the new token. Takes the lock only when it is free and records
-- which lock the token holds, so that unlock.lua needs the token alone.
if redis.call('SET', KEYS[1], KEYS[2], 'NX') then
    redis.call('SET', KEYS[2], KEYS[1])
    return 'SUCCESS'
end
return 'LOCKED'
